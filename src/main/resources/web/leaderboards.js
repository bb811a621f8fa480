// Leaderboards on the index page: every board of GET /api/leaderboards as a table of rank, player
// and value. Renders into #leaderboards; nothing is shown while leaderboards are off (404).
(function () {
  'use strict';

  const box = document.getElementById('leaderboards');
  if (!box) return;
  const node = ui.node;

  // As LeaderboardManager.formatValue: ticks as hours and minutes, cm as km or m, else a count.
  function format(unit, value) {
    if (unit === 'ticks') {
      const minutes = Math.floor(value / 20 / 60);
      const hours = Math.floor(minutes / 60);
      return hours > 0 ? hours + 'h ' + (minutes % 60) + 'm' : minutes + 'm';
    }
    if (unit === 'cm') {
      return value >= 100000 ? (value / 100000).toFixed(1) + ' km' : Math.floor(value / 100) + ' m';
    }
    return Number(value).toLocaleString('en');
  }

  // mob_kills -> Mob Kills
  function title(board) {
    return board.label || board.id.replace(/_/g, ' ').replace(/\b\w/g, c => c.toUpperCase());
  }

  function renderBoard(board) {
    const s = node('section');
    s.append(node('h3', title(board)));
    if (!board.entries.length) {
      s.append(node('p', 'none', 'muted'));
      return s;
    }
    const t = node('table');
    for (const e of board.entries) {
      const tr = node('tr');
      const who = node('td', null, e.online ? 'on' : 'off');
      const a = node('a', e.name);
      a.href = '?player=' + encodeURIComponent(e.name);
      who.append(a);
      tr.append(node('td', e.rank + '.'), who, node('td', format(board.unit, e.value)));
      t.append(tr);
    }
    s.append(t);
    return s;
  }

  async function load() {
    const r = await ui.request('api/leaderboards');
    if (r.status === 404) {
      box.replaceChildren();
      return;
    }
    const body = r.body;
    if (!r.ok) {
      box.replaceChildren(node('p', body.error || 'HTTP ' + r.status, 'error'));
      return;
    }
    const boards = node('div');
    boards.style.cssText = 'display:flex;flex-wrap:wrap;gap:0 32px';
    boards.append(...body.boards.map(renderBoard));
    box.replaceChildren(node('h2', 'Leaderboards'), boards);
  }

  load();
})();
