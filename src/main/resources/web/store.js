// Web store on the index page: link the web session to a player (/winv link <code> in game), the
// catalog, buy and sell with in-game money. Renders into #store; the session token is kept in
// localStorage and sent as "Authorization: Bearer <token>". Renders again on a "balancechange" event
// of the document (a rank bought), and tells how a payment ended on the return from the payment
// provider (?payment=...).
(function () {
  'use strict';

  const box = document.getElementById('store');
  if (!box) return;
  const KEY = 'storeToken';
  let token = localStorage.getItem(KEY);
  // The code and claim of a link in progress.
  let pending = null;
  const {node, button} = ui;
  const {line: msg, say} = ui.messageLine();

  // Calls api/store/<path>; answers {ok, status, body}.
  function call(path, body) {
    return ui.request('api/store/' + path, {body: body, headers: {Authorization: token ? 'Bearer ' + token : null}});
  }

  async function link() {
    const r = await call('link', {});
    if (!r.ok) return say(r.body.error || 'HTTP ' + r.status, true);
    pending = r.body;
    render();
  }

  async function verify() {
    const r = await call('verify', {code: pending.code, claim: pending.claim});
    if (r.ok && r.body.verified) {
      token = r.body.token;
      localStorage.setItem(KEY, token);
      pending = null;
      say('');
      return render();
    }
    say('Not linked: type the command in game first (codes expire after 5 minutes and work once).', true);
  }

  async function logout() {
    await call('logout', {});
    token = null;
    localStorage.removeItem(KEY);
    say('');
    render();
  }

  async function trade(kind, material, amount) {
    const r = await call(kind, {material: material, amount: Number(amount) || 1});
    say(r.body.message || r.body.error || 'HTTP ' + r.status, !r.ok);
    render();
  }

  function account(session) {
    const p = node('p');
    if (session.authenticated) {
      p.append('Linked as ' + session.playerName + (session.online
        ? ' \u2014 balance ' + session.formattedBalance + ' (' + session.economyProvider + ') '
        : ' (offline: join the game to buy or sell) '));
      p.append(button('Log out', logout));
    } else if (pending) {
      p.append('Type ', node('code', '/winv link ' + pending.code), ' in game, then ');
      p.append(button('Verify', verify));
    } else {
      p.append('Link your game account to buy and sell: ');
      p.append(button('Link account', link));
    }
    return p;
  }

  function catalog(categories, linked) {
    const parts = [];
    for (const c of categories) {
      parts.push(node('h3', c.name));
      const table = node('table');
      const head = node('tr');
      for (const h of ['Item', 'Buy', 'Sell', 'Stock', '']) head.append(node('th', h));
      table.append(head);
      for (const item of c.items) {
        const row = node('tr');
        row.append(node('td', item.name),
          node('td', item.buyPrice > 0 ? item.formattedBuyPrice : '-'),
          node('td', item.sellPrice > 0 ? item.formattedSellPrice : '-'),
          node('td', item.stock < 0 ? 'unlimited' : String(item.stock)));
        const cell = node('td');
        if (linked) {
          const amount = node('input');
          amount.type = 'number';
          amount.min = '1';
          amount.max = String(item.maxStack);
          amount.value = '1';
          amount.size = 3;
          cell.append(amount);
          if (item.buyPrice > 0) cell.append(button('Buy', () => trade('buy', item.material, amount.value)));
          if (item.sellPrice > 0) cell.append(button('Sell', () => trade('sell', item.material, amount.value)));
        }
        row.append(cell);
        table.append(row);
      }
      parts.push(table);
    }
    return parts;
  }

  async function render() {
    const session = await call('session');
    // No store routes: the store and tickets are both off.
    if (session.status === 404) return box.replaceChildren();
    if (token && session.ok && !session.body.authenticated) {
      token = null;
      localStorage.removeItem(KEY);
    }
    const items = await call('items');
    const parts = [node('h2', 'Store'), account(session.body), msg];
    if (items.ok) {
      parts.push(...catalog(items.body.categories, session.body.authenticated && session.body.online));
    } else {
      parts.push(node('p', items.body.error || 'The store is not available.', 'muted'));
    }
    box.replaceChildren(...parts);
  }

  const PAYMENT = {
    success: 'Payment received: your purchase will be delivered in game.',
    pending: 'Payment pending: your purchase will be delivered once it is confirmed.',
    cancelled: 'Payment cancelled: nothing was charged.',
    unknown: 'Unknown payment.'
  };
  const payment = new URLSearchParams(location.search).get('payment');
  if (Object.hasOwn(PAYMENT, payment || '')) say(PAYMENT[payment], payment === 'cancelled' || payment === 'unknown');
  document.addEventListener('balancechange', render);
  render();
})();
