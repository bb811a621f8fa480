// Admin dashboard: password login (and the 2FA code when it is on) or the in-game link
// (/winv admin link <code>); then store items and categories, provider items, transactions,
// stats, price history, 2FA and logout. The session token is kept in sessionStorage under
// "adminToken" and sent as "X-Admin-Token"; later features render into #extra.
(function () {
  'use strict';

  const KEY = 'adminToken';
  let token = sessionStorage.getItem(KEY);
  // Pending 2FA login and link in progress.
  let tempToken = null;
  let linkTimer = null;
  // Category ids for the item form.
  let categoryIds = [];

  function $(id) { return document.getElementById(id); }

  const {node, button, table} = ui;

  function field(placeholder, value, size) {
    const i = node('input');
    i.placeholder = placeholder;
    i.title = placeholder;
    if (value != null) i.value = value;
    if (size) i.size = size;
    return i;
  }

  const {say} = ui.messageLine($('msg'));

  // A number from an input, or null when it is empty.
  function num(input) {
    return input.value.trim() === '' ? null : Number(input.value);
  }

  // Calls api/admin/<path>; answers {ok, status, body}.
  function call(method, path, body) {
    return ui.request('api/admin/' + path, {method: method, body: body, headers: {'X-Admin-Token': token}});
  }

  // Shows a change's answer and refreshes what it touched.
  async function change(method, path, body, ...refresh) {
    const r = await call(method, path, body);
    say(r.body.message || r.body.error || 'HTTP ' + r.status, !r.ok);
    if (r.status === 401) return showLogin();
    for (const f of refresh) await f();
  }

  // ---- Login ----

  // The answer of a login, 2FA or link step: a session, a 2FA challenge or an error.
  function loginAnswer(r) {
    if (r.ok && r.body.success) {
      token = r.body.token;
      sessionStorage.setItem(KEY, token);
      tempToken = null;
      say('');
      return showDash();
    }
    if (r.body.requires2FA) {
      tempToken = r.body.tempToken;
      $('code-form').classList.remove('hidden');
      $('code').focus();
      return say('Enter the code from your authenticator app.');
    }
    say(r.body.error || 'HTTP ' + r.status, true);
  }

  async function showLogin() {
    token = null;
    sessionStorage.removeItem(KEY);
    $('dash').classList.add('hidden');
    $('extra').classList.add('hidden');
    $('login').classList.remove('hidden');
    $('code-form').classList.add('hidden');
    $('who').replaceChildren();
    const captcha = await call('GET', 'captcha-config');
    const on = captcha.ok && captcha.body.enabled;
    $('captcha').classList.toggle('hidden', !on);
    if (on && !$('captcha').firstChild) showCaptcha(captcha.body);
  }

  // The captcha provider's widget (Cloudflare Turnstile, or Google reCAPTCHA v2 for RECAPTCHA): its
  // box with the site key, then its script, which renders it and puts the token into a field of the
  // form.
  const CAPTCHA = {
    TURNSTILE: {box: 'cf-turnstile', script: 'https://challenges.cloudflare.com/turnstile/v0/api.js',
      field: 'cf-turnstile-response', api: 'turnstile'},
    RECAPTCHA: {box: 'g-recaptcha', script: 'https://www.google.com/recaptcha/api.js',
      field: 'g-recaptcha-response', api: 'grecaptcha'}
  };
  let captchaWidget = null;

  function showCaptcha(config) {
    captchaWidget = CAPTCHA[String(config.type).toUpperCase()] || CAPTCHA.TURNSTILE;
    const box = node('div', null, captchaWidget.box);
    box.dataset.sitekey = config.siteKey || '';
    const script = node('script');
    script.src = captchaWidget.script;
    script.async = true;
    script.defer = true;
    $('captcha').append(box);
    document.head.append(script);
  }

  $('password-form').addEventListener('submit', async e => {
    e.preventDefault();
    const body = {password: $('password').value};
    const captchaToken = captchaWidget && new FormData($('password-form')).get(captchaWidget.field);
    if (captchaToken) body.captchaToken = captchaToken;
    loginAnswer(await call('POST', 'login', body));
    $('password').value = '';
    // A token is good for one check.
    if (captchaWidget && window[captchaWidget.api]) window[captchaWidget.api].reset();
  });

  $('code-form').addEventListener('submit', async e => {
    e.preventDefault();
    loginAnswer(await call('POST', 'login/2fa', {tempToken: tempToken, code: $('code').value.trim()}));
    $('code').value = '';
  });

  $('link').addEventListener('click', async () => {
    clearInterval(linkTimer);
    const r = await call('POST', 'link', {});
    if (!r.ok) return say(r.body.error || 'HTTP ' + r.status, true);
    const link = r.body;
    $('link-info').replaceChildren('Type ', node('code', '/winv admin link ' + link.code),
      ' in game within ' + Math.round(link.expiresIn / 60) + ' minutes.');
    const until = Date.now() + link.expiresIn * 1000;
    linkTimer = setInterval(async () => {
      if (Date.now() > until) {
        clearInterval(linkTimer);
        return $('link-info').replaceChildren('The code expired.');
      }
      const s = await call('POST', 'link-status', {code: link.code, claim: link.claim});
      if (s.ok && s.body.pending) return;
      clearInterval(linkTimer);
      $('link-info').replaceChildren();
      loginAnswer(s);
    }, 2000);
  });

  async function logout() {
    await call('POST', 'logout', {});
    say('Logged out.');
    showLogin();
  }

  // ---- Dashboard ----

  const parts = {};
  for (const id of ['items', 'providers', 'categories', 'transactions', 'stats', 'history', 'twofa']) {
    parts[id] = node('div');
  }

  async function showDash() {
    const session = await call('GET', 'session');
    if (!session.ok || !session.body.authenticated) return showLogin();
    $('login').classList.add('hidden');
    $('who').replaceChildren(session.body.name + ' (' + session.body.authType + ') ', button('Log out', logout));
    $('dash').replaceChildren(
      node('h2', 'Items'), parts.items,
      node('h2', 'Provider items'), parts.providers,
      node('h2', 'Categories'), parts.categories,
      node('h2', 'Stats'), parts.stats,
      node('h2', 'Transactions'), parts.transactions,
      node('h2', 'Price history'), parts.history,
      node('h2', 'Two-factor authentication'), parts.twofa);
    $('dash').classList.remove('hidden');
    $('extra').classList.remove('hidden');
    renderProviders();
    await renderCategories();
    await Promise.all([renderItems(), renderStats(), renderTransactions(), renderHistory(), renderTwoFactor()]);
  }

  // The add/edit form of an item; edit is the item being changed, or null to add one.
  function itemForm(edit) {
    const i = edit || {};
    const material = field('Material', i.material, 16);
    material.disabled = !!edit;
    const category = node('select');
    for (const id of categoryIds) {
      const o = node('option', id);
      o.selected = id === i.category;
      category.append(o);
    }
    const buy = field('Buy price', i.buyPrice, 7);
    const sell = field('Sell price', i.sellPrice, 7);
    const name = field('Display name', i.displayName, 14);
    const stack = field('Max stack', i.maxStack, 4);
    const stock = field('Stock (-1 unlimited)', i.stock, 6);
    const provider = field('Provider', i.provider || 'VANILLA', 8);
    // An MMOItems item is made from its type and id (the material field holds the id).
    const mmoType = field('MMOItems type', i.mmoType, 10);
    const mmo = () => provider.value.trim().toUpperCase() === 'MMOITEMS';
    const showType = () => { mmoType.hidden = !mmo(); };
    provider.addEventListener('input', showType);
    showType();
    const form = node('form');
    form.append(material, category, buy, sell, name, stack, stock, provider, mmoType,
      node('button', edit ? 'Save' : 'Add item'));
    if (edit) form.append(button('Cancel', () => renderItems()));
    form.addEventListener('submit', e => {
      e.preventDefault();
      const body = {category: category.value, buyPrice: num(buy), sellPrice: num(sell),
        displayName: name.value || null, maxStack: num(stack), stock: num(stock), provider: provider.value || null};
      if (mmo()) {
        body.mmoType = mmoType.value.trim() || null;
        body.mmoId = edit ? i.mmoId : material.value.trim();
      }
      if (edit) {
        // The stock seen when the form opened: sales meanwhile are kept unless the stock was edited.
        body.expectedStock = i.stock;
        change('PUT', 'items/' + encodeURIComponent(i.material), body, renderItems, renderHistory);
      } else {
        body.material = material.value.trim();
        change('POST', 'items', body, renderItems, renderHistory);
      }
    });
    return form;
  }

  // Edit is the item whose form is open, or nothing for the add form.
  async function renderItems(edit) {
    const r = await call('GET', 'items');
    if (!r.ok) return parts.items.replaceChildren(node('p', r.body.error || 'HTTP ' + r.status, 'error'));
    const rows = r.body.items.map(i => [i.material, i.displayName, i.category, String(i.buyPrice),
      String(i.sellPrice), String(i.maxStack), i.stock < 0 ? 'unlimited' : String(i.stock), i.provider,
      button('Edit', () => renderItems(i)),
      button('Remove', () => change('DELETE', 'items/' + encodeURIComponent(i.material), undefined, renderItems))]);
    parts.items.replaceChildren(table(['Material', 'Name', 'Category', 'Buy', 'Sell', 'Stack', 'Stock', 'Provider', '', ''], rows),
      itemForm(edit && edit.material ? edit : null));
  }

  function renderProviders() {
    const name = field('Provider', 'VANILLA', 10);
    const filter = field('Filter', '', 12);
    const out = node('div');
    const load = async () => {
      const r = await call('GET', 'provider/items?provider=' + encodeURIComponent(name.value));
      if (!r.ok) return out.replaceChildren(node('p', r.body.error || 'HTTP ' + r.status, 'error'));
      const f = filter.value.trim().toLowerCase();
      const list = r.body.items.filter(i => !f || String(i.id).toLowerCase().includes(f)
        || String(i.name).toLowerCase().includes(f));
      out.replaceChildren(node('p', list.length + ' items', 'muted'),
        table(['Id', 'Name', 'Type'], list.slice(0, 200).map(i => [i.id, i.name, i.type])));
    };
    parts.providers.replaceChildren(name, filter, button('Show', load), out);
  }

  async function renderCategories() {
    const r = await call('GET', 'categories');
    if (!r.ok) return parts.categories.replaceChildren(node('p', r.body.error || 'HTTP ' + r.status, 'error'));
    categoryIds = r.body.categories.map(c => c.id);
    const rows = r.body.categories.map(c => {
      const name = field('Name', c.name, 14);
      const icon = field('Icon', c.icon, 12);
      const order = field('Order', c.order, 3);
      return [c.id, name, icon, order,
        button('Save', () => change('PUT', 'categories/' + encodeURIComponent(c.id),
          {name: name.value, icon: icon.value || null, order: num(order) || 0}, renderCategories, renderItems)),
        button('Remove', () => change('DELETE', 'categories/' + encodeURIComponent(c.id), undefined,
          renderCategories, renderItems))];
    });
    const id = field('Id', '', 10);
    const name = field('Name', '', 14);
    const icon = field('Icon', 'CHEST', 12);
    const order = field('Order', '0', 3);
    const form = node('form');
    form.append(id, name, icon, order, node('button', 'Add category'));
    form.addEventListener('submit', e => {
      e.preventDefault();
      change('POST', 'categories', {id: id.value.trim(), name: name.value, icon: icon.value || null,
        order: num(order) || 0}, renderCategories, renderItems);
    });
    parts.categories.replaceChildren(table(['Id', 'Name', 'Icon', 'Order', '', ''], rows), form);
  }

  async function renderStats() {
    const r = await call('GET', 'stats');
    if (!r.ok) return parts.stats.replaceChildren(node('p', r.body.error || 'HTTP ' + r.status, 'error'));
    parts.stats.replaceChildren(table(['', ''], Object.entries(r.body.stats).map(([k, v]) => [k, v == null ? '-' : String(v)])));
  }

  async function renderTransactions() {
    const r = await call('GET', 'transactions?limit=100');
    if (!r.ok) return parts.transactions.replaceChildren(node('p', r.body.error || 'HTTP ' + r.status, 'error'));
    const list = r.body.transactions;
    parts.transactions.replaceChildren(list.length === 0 ? node('p', 'No transactions yet.', 'muted')
      : table(['Time', 'Player', 'Type', 'Item', 'Amount', 'Price', 'Result'], list.map(t => [
        new Date(t.timestamp).toLocaleString(), t.playerName, t.type, t.material, String(t.amount),
        String(t.price), t.success ? 'ok' : (t.message || 'failed')])));
  }

  async function renderHistory() {
    const r = await call('GET', 'price-history');
    if (!r.ok) return parts.history.replaceChildren(node('p', r.body.error || 'HTTP ' + r.status, 'error'));
    const out = node('div');
    const links = r.body.items.map(m => button(m, async () => {
      const h = await call('GET', 'price-history/' + encodeURIComponent(m) + '?limit=50');
      if (!h.ok) return out.replaceChildren(node('p', h.body.error || 'HTTP ' + h.status, 'error'));
      out.replaceChildren(node('h3', m), table(['Time', 'Buy', 'Sell', 'By'], h.body.history.map(e => [
        new Date(e.timestamp).toLocaleString(), e.oldBuyPrice + ' \u2192 ' + e.newBuyPrice,
        e.oldSellPrice + ' \u2192 ' + e.newSellPrice, e.changedBy])));
    }));
    parts.history.replaceChildren(links.length === 0 ? node('p', 'No price changes yet.', 'muted') : node('p'), out);
    if (links.length) parts.history.firstChild.append(...links);
  }

  async function renderTwoFactor() {
    const r = await call('GET', 'config');
    if (!r.ok) return parts.twofa.replaceChildren(node('p', r.body.error || 'HTTP ' + r.status, 'error'));
    const code = field('Code', '', 8);
    if (r.body.twoFactorEnabled && r.body.twoFactorConfigured) {
      return parts.twofa.replaceChildren(node('span', '2FA is on. '), code,
        button('Turn off', () => change('POST', '2fa/disable', {code: code.value.trim()}, renderTwoFactor)));
    }
    parts.twofa.replaceChildren(node('span', '2FA is off. '), button('Set up', async () => {
      const s = await call('POST', '2fa/setup', {});
      if (!s.ok) return say(s.body.error || 'HTTP ' + s.status, true);
      parts.twofa.replaceChildren(
        node('p', 'Add this secret to an authenticator app, then enter its current code:'),
        node('p', s.body.secret), node('p', s.body.otpauthUrl, 'muted'), code,
        button('Turn on', () => change('POST', '2fa/verify', {code: code.value.trim()}, renderTwoFactor)));
    }));
  }

  if (token) {
    showDash();
  } else {
    showLogin();
  }
})();
