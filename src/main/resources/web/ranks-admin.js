// Rank management on the admin page: every rank (GET api/admin/ranks), create, edit and delete one,
// the permission plug-in's groups (GET api/admin/permissions/groups) and the failed rank grants
// (GET/DELETE api/admin/ranks/errors). Commands can only be changed when ranks.web-editable-commands
// is on. Renders into its own section inside #extra and loads whenever admin.js shows #extra
// (logged in); uses the admin session token that admin.js keeps in sessionStorage ("adminToken").
(function () {
  'use strict';

  const extra = document.getElementById('extra');
  if (!extra) return;
  const box = document.createElement('section');
  box.id = 'ranks-admin';
  extra.append(box);
  // The rank being edited (null: a new one).
  let editing = null;
  const {node, button, table} = ui;
  const {line: msg, say} = ui.messageLine();

  // Calls api/<path>; answers {ok, status, body}.
  function call(method, path, body) {
    return ui.request('api/' + path, {method: method, body: body, headers: {'X-Admin-Token': sessionStorage.getItem('adminToken')}});
  }

  async function done(r, text) {
    say(r.ok ? text : r.body.error || 'HTTP ' + r.status, !r.ok);
    if (r.ok) render();
  }

  function input(label, value, type) {
    const i = node('input');
    i.type = type || 'text';
    if (type === 'checkbox') i.checked = value; else i.value = value == null ? '' : value;
    const l = node('label', label + ' ');
    l.append(i);
    return [l, i];
  }

  function form(rank, commandsEditable, groups) {
    const f = node('form');
    const fields = {};
    const add = (key, label, value, type) => {
      const [l, i] = input(label, value, type);
      fields[key] = i;
      f.append(l, ' ');
    };
    if (!rank) {
      add('id', 'Id', '');
      fields.id.setAttribute('list', 'rank-groups');
      const list = node('datalist');
      list.id = 'rank-groups';
      for (const g of groups) {
        const o = node('option');
        o.value = g.id;
        list.append(o);
      }
      f.append(list);
    }
    const r = rank || {};
    add('displayName', 'Name', r.displayName);
    add('description', 'Description', r.description);
    add('permission', 'Permission', r.permission);
    add('icon', 'Icon', r.icon);
    add('priceIngame', 'In-game price', r.priceIngame || 0, 'number');
    add('priceReal', 'Real price', r.priceReal || 0, 'number');
    add('duration', 'Days (0: permanent)', r.duration || 0, 'number');
    add('enabled', 'Enabled', rank ? rank.enabled : true, 'checkbox');
    const commands = node('textarea');
    commands.rows = 3;
    commands.cols = 60;
    commands.value = (r.commands || []).join('\n');
    commands.disabled = !commandsEditable;
    f.append(node('br'), node('span', commandsEditable
      ? 'Commands, one a line (%player%, %uuid%, %rank%, %duration%; none: LuckPerms parent add/addtemp):'
      : 'Commands (ranks.web-editable-commands is off):', 'muted'), node('br'), commands, node('br'));
    const save = node('button', rank ? 'Save ' + rank.id : 'Create rank');
    save.type = 'submit';
    f.append(save);
    if (rank) f.append(' ', button('Cancel', () => { editing = null; say(''); render(); }));
    f.addEventListener('submit', async e => {
      e.preventDefault();
      const body = {};
      // A new rank left without a text gets the server's default for it (e.g. permission group.<id>).
      for (const key of ['displayName', 'description', 'permission', 'icon']) {
        if (rank || fields[key].value.trim()) body[key] = fields[key].value;
      }
      for (const key of ['priceIngame', 'priceReal']) body[key] = Number(fields[key].value);
      body.duration = Math.trunc(Number(fields.duration.value));
      body.enabled = fields.enabled.checked;
      if (commandsEditable) body.commands = commands.value.split('\n').filter(c => c.trim());
      if (rank) {
        const r = await call('PUT', 'admin/ranks/' + encodeURIComponent(rank.id), body);
        if (r.ok) editing = null;
        return done(r, 'Rank ' + rank.id + ' saved.');
      }
      body.id = fields.id.value;
      done(await call('POST', 'admin/ranks', body), 'Rank created.');
    });
    return f;
  }

  function errorsPart(errors) {
    const parts = [node('h3', 'Failed rank grants')];
    if (!errors.length) return parts.concat(node('p', 'None.', 'muted'));
    parts.push(table(['Time', 'Player', 'Rank', 'Error', ''], errors.map(e => [
      new Date(e.timestamp).toLocaleString(), e.playerName, e.rankId, e.error,
      button('Clear', async () => done(await call('DELETE', 'admin/ranks/errors/' + encodeURIComponent(e.id)),
        'Error cleared.'))])));
    parts.push(button('Clear all', async () => done(await call('DELETE', 'admin/ranks/errors'), 'Errors cleared.')));
    return parts;
  }

  async function render() {
    const r = await call('GET', 'admin/ranks');
    // No rank routes, or ranks are off.
    if (r.status === 404) return box.replaceChildren();
    const parts = [node('h2', 'Ranks'), msg];
    if (!r.ok) {
      parts.push(node('p', r.body.error || 'HTTP ' + r.status, 'error'));
      return box.replaceChildren(...parts);
    }
    const groups = await call('GET', 'admin/permissions/groups');
    const groupList = groups.ok ? groups.body.groups : [];
    if (!r.body.enabled) parts.push(node('p', 'The rank store is off (enabled: false in ranks.yml).', 'muted'));
    parts.push(node('p', groups.ok && groups.body.plugin !== 'none'
      ? 'Groups in ' + groups.body.plugin + ': ' + groupList.map(g => g.name).join(', ')
      : 'No permission plug-in found.', 'muted'));
    parts.push(table(['Id', 'Name', 'In-game', 'Real', 'Days', 'Enabled', 'Commands', ''], r.body.ranks.map(rank => {
      const actions = node('span');
      actions.append(button('Edit', () => { editing = rank.id; say(''); render(); }), ' ',
        button('Delete', async () => {
          if (confirm('Delete rank ' + rank.id + '?')) {
            done(await call('DELETE', 'admin/ranks/' + encodeURIComponent(rank.id)), 'Rank deleted.');
          }
        }));
      return [rank.id, rank.displayName, String(rank.priceIngame), String(rank.priceReal),
        rank.duration > 0 ? String(rank.duration) : 'permanent', rank.enabled ? 'yes' : 'no',
        rank.commands.join('; '), actions];
    })));
    const edited = r.body.ranks.find(rank => rank.id === editing) || null;
    parts.push(node('h3', edited ? 'Edit ' + edited.id : 'New rank'),
      form(edited, r.body.commandsEditable, groupList));
    const errors = await call('GET', 'admin/ranks/errors');
    if (errors.ok) parts.push(...errorsPart(errors.body));
    box.replaceChildren(...parts);
  }

  // admin.js shows #extra after a login and hides it on logout.
  new MutationObserver(() => {
    if (!extra.classList.contains('hidden')) render();
  }).observe(extra, {attributes: true, attributeFilter: ['class']});
  if (!extra.classList.contains('hidden')) render();
})();
