// Ranks on the index page: the ranks for sale (GET api/ranks), which of them the linked player owns,
// and buying one with in-game money (POST api/ranks/buy). Renders into #ranks; uses the web store
// session that store.js links and keeps in localStorage ("storeToken"), and renders again whenever
// the store does (link, log out, trade); a purchase tells the store with a "balancechange" event.
(function () {
  'use strict';

  const box = document.getElementById('ranks');
  if (!box) return;
  const {node, button} = ui;
  const {line: msg, say} = ui.messageLine();

  // Calls api/ranks<path>; answers {ok, status, body}.
  function call(path, body) {
    const token = localStorage.getItem('storeToken');
    return ui.request('api/ranks' + path, {body: body, headers: {Authorization: token ? 'Bearer ' + token : null}});
  }

  async function buy(rank, button) {
    button.disabled = true;
    say('Buying ' + rank.displayName + '\u2026');
    const r = await call('/buy', {rankId: rank.id});
    say(r.body.message || r.body.error || 'HTTP ' + r.status, !r.ok);
    if (r.ok) document.dispatchEvent(new Event('balancechange'));
    render();
  }

  async function render() {
    const r = await call('');
    // No rank routes, or the rank store is off.
    if (r.status === 404) return box.replaceChildren();
    const parts = [node('h2', 'Ranks'), msg];
    if (!r.ok) {
      parts.push(node('p', r.body.error || 'HTTP ' + r.status, 'error'));
      return box.replaceChildren(...parts);
    }
    if (!r.body.ranks.length) parts.push(node('p', 'No ranks for sale.', 'muted'));
    // "owned" is only given for a linked player who is online.
    const linked = r.body.ranks.some(rank => 'owned' in rank);
    if (r.body.ranks.length && !linked) {
      parts.push(node('p', 'Link your account in the store and be online in game to buy a rank.', 'muted'));
    }
    const table = node('table');
    for (const rank of r.body.ranks) {
      const row = node('tr');
      row.append(node('td', rank.displayName), node('td', rank.description),
        node('td', rank.priceIngame > 0 ? String(rank.priceIngame) : '-'),
        node('td', rank.permanent ? 'permanent' : rank.duration + ' days'));
      const cell = node('td');
      if (rank.owned) {
        cell.append(node('span', 'Owned', 'done'));
      } else if (linked && rank.priceIngame > 0) {
        const b = button('Buy', () => buy(rank, b));
        cell.append(b);
      }
      row.append(cell);
      table.append(row);
    }
    if (r.body.ranks.length) parts.push(table);
    box.replaceChildren(...parts);
  }

  const store = document.getElementById('store');
  if (store) new MutationObserver(render).observe(store, {childList: true});
  render();
})();
