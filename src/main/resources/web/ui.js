// Helpers shared by the pages' scripts (index.html, admin.html and the feature scripts they load):
// elements, buttons, a message line and JSON requests. Loaded before them; exposed as window.ui.
(function () {
  'use strict';

  // An element with an optional text, class and tooltip.
  function node(tag, text, cls, title) {
    const e = document.createElement(tag);
    if (text != null) e.textContent = text;
    if (cls) e.className = cls;
    if (title) e.title = title;
    return e;
  }

  function button(text, onClick) {
    const b = node('button', text);
    b.type = 'button';
    b.addEventListener('click', onClick);
    return b;
  }

  // A message line: the given element (a new <p> without one) and say(text, error), which shows a
  // text in it, as an error or muted; say() empties it.
  function messageLine(line) {
    const p = line || node('p', '');
    return {line: p, say(text, error) {
      p.textContent = text || '';
      p.className = error ? 'error' : 'muted';
    }};
  }

  // Fetches url as JSON and answers {ok, status, body} (body {} when the answer is no JSON; status 0
  // with an error when the server cannot be reached). options: method, body (sent as JSON, by POST
  // unless a method is given) and headers (one without a value is left out).
  async function request(url, options) {
    const o = options || {};
    const opts = {method: o.method || (o.body !== undefined ? 'POST' : 'GET'), headers: {Accept: 'application/json'}};
    for (const [name, value] of Object.entries(o.headers || {})) {
      if (value) opts.headers[name] = value;
    }
    if (o.body !== undefined) {
      opts.headers['Content-Type'] = 'application/json';
      opts.body = JSON.stringify(o.body);
    }
    try {
      const r = await fetch(url, opts);
      return {ok: r.ok, status: r.status, body: await r.json().catch(() => ({}))};
    } catch (e) {
      return {ok: false, status: 0, body: {error: 'Network error: the server cannot be reached.'}};
    }
  }

  // A table with a header row; each row a list of cells (text or elements, null for none).
  function table(headers, rows) {
    const t = node('table');
    const head = node('tr');
    for (const h of headers) head.append(node('th', h));
    t.append(head);
    for (const cells of rows) {
      const tr = node('tr');
      for (const c of cells) {
        const td = node('td');
        td.append(c == null ? '' : c);
        tr.append(td);
      }
      t.append(tr);
    }
    return t;
  }

  // A support ticket's messages, and a reply form that hands the typed text to onReply (the
  // player's and the staff's ticket views).
  function ticketThread(ticket, placeholder, onReply) {
    const messages = [];
    for (const m of ticket.messages) {
      messages.push(node('p', m.author + (m.staff ? ' (staff)' : '') + ', ' + new Date(m.timestamp).toLocaleString() + ':', 'muted'));
      const text = node('p', m.content);
      text.style.whiteSpace = 'pre-wrap';
      messages.push(text);
    }
    const form = node('form');
    const message = node('textarea');
    message.placeholder = placeholder;
    message.maxLength = 4000;
    message.rows = 3;
    message.cols = 60;
    const send = node('button', 'Reply');
    send.type = 'submit';
    form.append(message, node('br'), send);
    form.addEventListener('submit', e => {
      e.preventDefault();
      onReply(message.value);
    });
    return {messages: messages, form: form};
  }

  window.ui = {node: node, button: button, messageLine: messageLine, request: request, table: table,
    ticketThread: ticketThread};
})();
