// Support tickets on the index page: a linked player's own tickets (list, open one, read, reply).
// Renders into #tickets; uses the store session token that store.js keeps in localStorage
// ("storeToken", linked with /winv link <code>), and renders again whenever the store does (link,
// log out). Nothing is shown while tickets are off (404).
(function () {
  'use strict';

  const box = document.getElementById('tickets');
  if (!box) return;
  // As TicketManager.CATEGORIES; anything else is filed as "Other".
  const CATEGORIES = ['General', 'Store', 'Bug', 'Report', 'Other'];
  // Id of the ticket being read, or null for the list.
  let open = null;
  const {node, button} = ui;
  const {line: msg, say} = ui.messageLine();

  function time(ms) {
    return new Date(ms).toLocaleString();
  }

  // Calls api/tickets<path>; answers {ok, status, body}. The token is read on every call, so a
  // link made in the store section counts at once.
  function call(path, body) {
    const token = localStorage.getItem('storeToken');
    return ui.request('api/tickets' + path, {body: body, headers: {Authorization: token ? 'Bearer ' + token : null}});
  }

  function newTicketForm() {
    const form = node('form');
    const subject = node('input');
    subject.placeholder = 'Subject';
    subject.maxLength = 100;
    subject.size = 40;
    const category = node('select');
    for (const c of CATEGORIES) category.append(node('option', c));
    const message = node('textarea');
    message.placeholder = 'Describe your problem';
    message.maxLength = 4000;
    message.rows = 4;
    message.cols = 60;
    const send = node('button', 'Open ticket');
    send.type = 'submit';
    form.append(node('h3', 'Open a ticket'), subject, ' ', category, node('br'), message, node('br'), send);
    form.addEventListener('submit', async e => {
      e.preventDefault();
      const r = await call('', {subject: subject.value, category: category.value, message: message.value});
      if (!r.ok) return say(r.body.error || 'HTTP ' + r.status, true);
      say('Ticket opened.');
      open = r.body.id;
      render();
    });
    return form;
  }

  function list(tickets) {
    if (!tickets.length) return [node('p', 'You have no tickets.', 'muted')];
    const table = node('table');
    const head = node('tr');
    for (const h of ['Subject', 'Category', 'Status', 'Updated', '']) head.append(node('th', h));
    table.append(head);
    for (const t of tickets) {
      const row = node('tr');
      row.append(node('td', t.subject), node('td', t.category), node('td', t.status), node('td', time(t.updatedAt)));
      const cell = node('td');
      cell.append(button('Read', () => { open = t.id; say(''); render(); }));
      row.append(cell);
      table.append(row);
    }
    return [table];
  }

  function conversation(t) {
    const thread = ui.ticketThread(t, 'Your reply', async text => {
      const r = await call('/' + encodeURIComponent(t.id) + '/reply', {message: text});
      say(r.ok ? 'Reply sent.' : r.body.error || 'HTTP ' + r.status, !r.ok);
      if (r.ok) render();
    });
    const parts = [node('h3', t.subject + ' (' + t.category + ', ' + t.status + ')'), ...thread.messages];
    if (t.status !== 'CLOSED') {
      parts.push(thread.form);
    } else {
      parts.push(node('p', 'This ticket is closed.', 'muted'));
    }
    parts.push(button('Back to my tickets', () => { open = null; say(''); render(); }));
    return parts;
  }

  async function render() {
    const r = await call(open ? '/' + encodeURIComponent(open) : '');
    // No ticket routes, or tickets are off.
    if (r.status === 404 && !open) return box.replaceChildren();
    const parts = [node('h2', 'Support tickets'), msg];
    if (r.status === 401) {
      parts.push(node('p', 'Link your game account (in the store section) to open tickets. ', 'muted'));
      parts[parts.length - 1].append(button('Refresh', render));
    } else if (!r.ok) {
      parts.push(node('p', r.body.error || 'HTTP ' + r.status, 'error'),
        button('Back to my tickets', () => { open = null; render(); }));
    } else if (open) {
      parts.push(...conversation(r.body));
    } else {
      parts.push(...list(r.body), button('Refresh', render), newTicketForm());
    }
    box.replaceChildren(...parts);
  }

  const store = document.getElementById('store');
  if (store) new MutationObserver(render).observe(store, {childList: true});
  render();
})();
