// Staff view of the support tickets on the admin page: counts, every ticket (filtered by status),
// one ticket's conversation, a staff reply and a status change. Renders into its own section
// inside #extra and loads whenever admin.js shows #extra (logged in); uses the admin session
// token that admin.js keeps in sessionStorage ("adminToken"), sent as "X-Admin-Token".
(function () {
  'use strict';

  const extra = document.getElementById('extra');
  if (!extra) return;
  const box = document.createElement('section');
  box.id = 'staff-tickets';
  extra.append(box);
  const STATUSES = ['OPEN', 'IN_PROGRESS', 'RESOLVED', 'CLOSED'];
  // Status filter of the list ('' for all) and the id of the ticket being read.
  let filter = '';
  let open = null;
  const {node, button} = ui;
  const {line: msg, say} = ui.messageLine();

  function time(ms) {
    return new Date(ms).toLocaleString();
  }

  function select(values, current) {
    const s = node('select');
    for (const [value, label] of values) {
      const o = node('option', label);
      o.value = value;
      o.selected = value === current;
      s.append(o);
    }
    return s;
  }

  // Calls api/<path>; answers {ok, status, body}.
  function call(method, path, body) {
    return ui.request('api/' + path, {method: method, body: body, headers: {'X-Admin-Token': sessionStorage.getItem('adminToken')}});
  }

  function list(tickets) {
    const status = select([['', 'All']].concat(STATUSES.map(s => [s, s])), filter);
    status.addEventListener('change', () => { filter = status.value; render(); });
    const parts = [node('p', 'Show: '), msg];
    parts[0].append(status, ' ', button('Refresh', render));
    if (!tickets.length) return parts.concat(node('p', 'No tickets.', 'muted'));
    const table = node('table');
    const head = node('tr');
    for (const h of ['Subject', 'Player', 'Category', 'Status', 'Priority', 'Messages', 'Updated', '']) {
      head.append(node('th', h));
    }
    table.append(head);
    for (const t of tickets) {
      const row = node('tr');
      row.append(node('td', t.subject), node('td', t.playerName), node('td', t.category), node('td', t.status),
        node('td', t.priority), node('td', String(t.messages.length)), node('td', time(t.updatedAt)));
      const cell = node('td');
      cell.append(button('Open', () => { open = t.id; say(''); render(); }));
      row.append(cell);
      table.append(row);
    }
    return parts.concat(table);
  }

  function conversation(t) {
    const id = encodeURIComponent(t.id);
    const thread = ui.ticketThread(t, 'Staff reply', async text => {
      const r = await call('POST', 'tickets/' + id + '/reply', {message: text});
      say(r.ok ? 'Reply sent.' : r.body.error || 'HTTP ' + r.status, !r.ok);
      if (r.ok) render();
    });
    const parts = [node('h3', t.subject + ' \u2014 ' + t.playerName + ' (' + t.category + ', ' + t.status + ')'), msg,
      ...thread.messages];
    const status = select(STATUSES.map(s => [s, s]), t.status);
    const set = button('Set status', async () => {
      const r = await call('PUT', 'admin/tickets/' + id + '/status', {status: status.value});
      say(r.ok ? 'Status set to ' + r.body.status + '.' : r.body.error || 'HTTP ' + r.status, !r.ok);
      if (r.ok) render();
    });
    const change = node('p', 'Status: ');
    change.append(status, ' ', set);
    parts.push(thread.form, change, button('Back to all tickets', () => { open = null; say(''); render(); }));
    return parts;
  }

  async function render() {
    const r = open ? await call('GET', 'tickets/' + encodeURIComponent(open))
      : await call('GET', 'admin/tickets' + (filter ? '?status=' + filter : ''));
    // No ticket routes, or tickets are off.
    if (r.status === 404 && !open) return box.replaceChildren();
    const parts = [node('h2', 'Support tickets')];
    const stats = await call('GET', 'admin/tickets/stats');
    if (stats.ok) {
      const s = stats.body;
      parts.push(node('p', s.total + ' tickets: ' + s.open + ' open, ' + s.inProgress + ' in progress, '
        + s.resolved + ' resolved, ' + s.closed + ' closed', 'muted'));
    }
    if (!r.ok) {
      parts.push(node('p', r.body.error || 'HTTP ' + r.status, 'error'),
        button('Back to all tickets', () => { open = null; render(); }));
    } else {
      parts.push(...(open ? conversation(r.body) : list(r.body)));
    }
    box.replaceChildren(...parts);
  }

  // admin.js shows #extra after a login and hides it on logout.
  new MutationObserver(() => {
    if (!extra.classList.contains('hidden')) render();
  }).observe(extra, {attributes: true, attributeFilter: ['class']});
  if (!extra.classList.contains('hidden')) render();
})();
