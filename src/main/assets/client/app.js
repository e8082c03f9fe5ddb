/*
 * Script of the local page. It calls the objects the shell registers (NativeVpn, NativeBrowser,
 * NativeApps, NativeMembership, NativeLauncherExit, NativeAccount, NativePoints, NativeNav, NativeUi,
 * NativeUpdate) from plain controls, defines every page-side object and function the native side
 * calls, and writes what each receives into the log. No framework, no network access of its own.
 */
(function () {
  'use strict';

  const $ = id => document.getElementById(id);
  const BRIDGES = ['NativeVpn', 'NativeBrowser', 'NativeApps', 'NativeMembership', 'NativeLauncherExit',
    'NativeAccount', 'NativePoints', 'NativeNav', 'NativeUi', 'NativeUpdate'];
  const timers = {};
  let paused = false;

  // ---- log and helpers ----

  /** Adds a line to the visible log, newest first; long values are cut to keep it readable. */
  function log(name, value) {
    let text = value === undefined ? '' : typeof value === 'string' ? value : JSON.stringify(value);
    if (text && text.length > 600) text = text.slice(0, 600) + '…';
    const item = document.createElement('li');
    item.textContent = new Date().toTimeString().slice(0, 8) + ' ' + name + (text ? ' ' + text : '');
    const list = $('log');
    list.insertBefore(item, list.firstChild);
    while (list.childNodes.length > 200) list.removeChild(list.lastChild);
  }

  function show(id, value) {
    $(id).textContent = value === undefined || value === null ? String(value)
      : typeof value === 'string' ? value : JSON.stringify(value, null, 2);
  }

  function parse(text) {
    if (typeof text !== 'string') return text;
    try {
      return JSON.parse(text);
    } catch (e) {
      return text;
    }
  }

  /** Lowercase canonical UUID, as the account, membership and points bridges require. */
  function uuid() {
    if (typeof crypto.randomUUID === 'function') return crypto.randomUUID();
    const b = crypto.getRandomValues(new Uint8Array(16));
    b[6] = (b[6] & 0x0f) | 0x40;
    b[8] = (b[8] & 0x3f) | 0x80;
    const h = Array.from(b, x => x.toString(16).padStart(2, '0')).join('');
    return h.slice(0, 8) + '-' + h.slice(8, 12) + '-' + h.slice(12, 16) + '-' + h.slice(16, 20) + '-' + h.slice(20);
  }

  /** Calls a native method; a missing object or a thrown call is logged and gives undefined. */
  function call(bridge, method, ...args) {
    try {
      const target = window[bridge];
      if (!target) throw new Error('not registered');
      return target[method](...args);
    } catch (e) {
      log(bridge + '.' + method + ' failed', String(e && e.message || e));
      return undefined;
    }
  }

  /** Runs fn again in a second, waiting while the shell is paused. */
  function later(key, fn) {
    clearTimeout(timers[key]);
    timers[key] = setTimeout(() => (paused ? later(key, fn) : fn()), 1000);
  }

  function on(id, fn) {
    $(id).addEventListener('click', fn);
  }

  /** Payload from the named fields beside a button; empty optional fields are left out. */
  function fields(button) {
    const payload = {};
    button.parentElement.querySelectorAll('[name]').forEach(field => {
      if (field.value === '' && field.hasAttribute('data-optional')) return;
      payload[field.name] = field.value;
    });
    return payload;
  }

  /** Sends request(id, op, payload) to the account or membership bridge, remembering the operation. */
  function request(bridge, pending, op, payload) {
    const id = uuid();
    pending[id] = op;
    log(bridge + '.request', op + ' ' + id);
    call(bridge, 'request', id, op, JSON.stringify(payload));
  }

  /** Logs and shows a {requestId, ok, result, error:{code}} reply; gives the operation it answers. */
  function reply(pending, name, view, r) {
    const op = pending[r.requestId] || '?';
    delete pending[r.requestId];
    log(name + '.onNativeResult', r);
    show(view, op + ': ' + (r.ok ? JSON.stringify(r.result, null, 2) : r.error.code));
    return op;
  }

  // ---- VPN ----

  let acknowledged = '';

  /** Replaces the options of a select, keeping "auto" where the page wrote it and the chosen value. */
  function fillSelect(select, values) {
    const current = select.value;
    Array.from(select.options).forEach(o => o.value !== 'auto' && o.remove());
    values.forEach(v => {
      const option = document.createElement('option');
      option.value = v.id;
      option.textContent = v.name && v.name !== v.id ? v.name + ' (' + v.id + ')' : v.id;
      select.appendChild(option);
    });
    if (Array.from(select.options).some(o => o.value === current)) select.value = current;
  }

  function renderStatus(s) {
    if (!s || typeof s !== 'object') return;
    $('vpn-state').textContent = s.state + (s.error ? ' · error ' + s.error : '')
      + (s.connected ? ' · connected' : ' · not connected') + (s.tunnelUp ? ' · tunnel up' : '')
      + ' · mode ' + s.requestedMode + (s.appliedMode ? ' (applied ' + s.appliedMode + ')' : '')
      + ' · selection ' + s.selectionMode;
    show('vpn-status', s);
    fillSelect($('country'), (s.publicNodeOptions || []).map(o => ({ id: o.id, name: o.name })));
    fillSelect($('paid-country'), (s.paidCountryOptions || []).map(c => ({ id: c })));
    if (s.requestedMode) $('routing-mode').value = s.requestedMode;
    // Echoes the timing fields of a connected status the page has shown, once per publication.
    const key = [s.connectTimingId, s.connectTimingSequence, s.connectTimingSessionId].join('/');
    if (s.connected && s.connectTimingId && s.connectTimingSessionId && !paused && key !== acknowledged) {
      acknowledged = key;
      log('NativeVpn.acknowledgeConnectedUi', String(call('NativeVpn', 'acknowledgeConnectedUi',
        s.connectTimingId, s.connectTimingSequence, s.connectTimingSessionId)));
    }
  }

  function vpn(method, ...args) {
    const s = parse(call('NativeVpn', method, ...args));
    log('NativeVpn.' + method, s);
    renderStatus(s);
  }

  document.querySelectorAll('[data-vpn]').forEach(b => b.addEventListener('click', () => vpn(b.dataset.vpn)));
  on('country-load', () => vpn('loadPublicTestNode', $('country').value));
  on('paid-country-select', () => vpn('selectPaidCountry', $('paid-country').value));
  on('routing-mode-set', () => vpn('setRoutingMode', $('routing-mode').value));
  on('profile-import', () => vpn('importProfile', $('profile').value));
  on('app-info', () => show('app-info-result', parse(call('NativeVpn', 'getAppInfo'))));
  $('boot-connect').addEventListener('change', () => {
    const answer = call('NativeVpn', 'setBootConnectEnabled', $('boot-connect').checked);
    log('NativeVpn.setBootConnectEnabled', String(answer));
    $('boot-connect').checked = call('NativeVpn', 'getBootConnectEnabled') === true;
  });
  $('home-visible').addEventListener('change', () => {
    call('NativeVpn', 'setHomePageVisible', $('home-visible').checked);
    log('NativeVpn.setHomePageVisible', String($('home-visible').checked));
  });

  window.XiaoyaoVpn = {
    /** The status the native side reports now, as an object. */
    getStatus() {
      return JSON.parse(window.NativeVpn.getStatus());
    }
  };

  window.addEventListener('native-vpn-state', event => {
    log('native-vpn-state', event.detail);
    renderStatus(event.detail);
  });

  // ---- IP query and connectivity test ----

  let ipStatus = null;

  function ip(method, quiet) {
    const args = method === 'copyCurrentIp' ? [ipStatus ? ipStatus.requestId : ''] : [];
    const r = parse(call('NativeVpn', method, ...args));
    if (!quiet) log('NativeVpn.' + method, r);
    show('ip-result', r);
    if (method === 'copyCurrentIp' || !r) return;
    ipStatus = r;
    if (r.state === 'querying') later('ip', () => ip('getIpQueryStatus', true));
  }

  function net(method, quiet) {
    const r = parse(call('NativeVpn', method));
    if (!quiet) log('NativeVpn.' + method, r);
    show('net-result', r);
    if (r && r.state === 'querying') later('net', () => net('getConnectivityStatus', true));
  }

  document.querySelectorAll('[data-ip]').forEach(b => b.addEventListener('click', () => ip(b.dataset.ip)));
  on('ip-copy', () => ip('copyCurrentIp'));
  document.querySelectorAll('[data-net]').forEach(b => b.addEventListener('click', () => net(b.dataset.net)));

  // ---- game apps ----

  let chosen = new Set();

  function renderApps(r) {
    if (!r || typeof r !== 'object') return;
    $('apps-state').textContent = r.state + (r.error ? ' · error ' + r.error : '') + ' · ' + (r.apps || []).length + ' apps';
    const list = $('apps');
    list.textContent = '';
    (r.apps || []).forEach(app => {
      const item = document.createElement('li');
      const label = document.createElement('label');
      const box = document.createElement('input');
      box.type = 'checkbox';
      box.value = app.pkg;
      box.checked = chosen.has(app.pkg);
      box.addEventListener('change', () => (box.checked ? chosen.add(app.pkg) : chosen.delete(app.pkg)));
      label.appendChild(box);
      if (app.icon) {
        const icon = document.createElement('img');
        icon.src = app.icon;
        icon.alt = '';
        label.appendChild(icon);
      }
      label.appendChild(document.createTextNode(app.label + ' · ' + app.pkg));
      item.appendChild(label);
      list.appendChild(item);
    });
  }

  function apps(method, quiet) {
    const r = parse(call('NativeApps', method));
    if (!quiet) log('NativeApps.' + method, r && { state: r.state, apps: (r.apps || []).length, error: r.error });
    renderApps(r);
    if (r && r.state === 'loading') later('apps', () => apps('getApps', true));
  }

  function gameRouting(method, r) {
    log('NativeVpn.' + method, r);
    show('game-result', r);
    if (r && r.selection) {
      $('game-rule').value = r.selection.rule;
      chosen = new Set(r.selection.packages);
      $('apps').querySelectorAll('input').forEach(box => {
        box.checked = chosen.has(box.value);
      });
    }
  }

  on('apps-get', () => apps('getApps'));
  on('apps-refresh', () => apps('refreshApps'));
  on('game-get', () => gameRouting('getGameRouting', parse(call('NativeVpn', 'getGameRouting'))));
  on('game-set', () => gameRouting('setGameRouting', parse(call('NativeVpn', 'setGameRouting',
    JSON.stringify({ version: 1, rule: $('game-rule').value, packages: Array.from(chosen) })))));

  // ---- account ----

  const accountPending = {};

  function learnAccount(result) {
    if (!result || typeof result !== 'object') return;
    const state = result.state && typeof result.state === 'object' ? result.state : result;
    const account = state.account;
    if (account && account.username) {
      $('recovery-username').value = $('saved-username').value = account.username;
      $('recovery-uid').value = $('saved-uid').value = account.publicUid;
    }
    if (typeof result.version === 'string') $('saved-version').value = result.version;
    if (typeof result.recoveryCode === 'string' && /^[A-Z2-7]{32}$/.test(result.recoveryCode)) {
      $('copy-recovery').value = result.recoveryCode.match(/.{4}/g).join('-');
    }
    if (typeof state.inviteUrl === 'string') $('copy-text').value = state.inviteUrl;
  }

  document.querySelectorAll('[data-account]').forEach(b => b.addEventListener('click',
    () => request('NativeAccount', accountPending, b.dataset.account, fields(b))));

  window.XiaoyaoAccount = {
    onNativeResult(r) {
      reply(accountPending, 'XiaoyaoAccount', 'account-result', r);
      if (r.ok) learnAccount(r.result);
    },
    onNativeResume() {
      log('XiaoyaoAccount.onNativeResume');
    },
    onNativeSuspend() {
      log('XiaoyaoAccount.onNativeSuspend');
    },
    onNativeSessionInvalid() {
      log('XiaoyaoAccount.onNativeSessionInvalid');
      show('account-result', 'session invalid: sign in again');
    }
  };

  window.XiaoyaoRedeem = {
    prefill(code) {
      log('XiaoyaoRedeem.prefill', code);
      $('redeem-code').value = code;
      openSection('redeem');
    }
  };

  // ---- membership ----

  const membership = { creating: false, checking: false, pendingRetry: false, retryKey: null, order: null };
  const membershipPending = {};
  const membershipListeners = [];

  function snapshot() {
    return {
      creating: membership.creating,
      checking: membership.checking,
      pendingRetry: membership.pendingRetry,
      retryKeyPresent: membership.retryKey !== null,
      order: membership.order ? { orderId: membership.order.orderId, status: membership.order.status } : null
    };
  }

  function membershipChanged() {
    const s = snapshot();
    $('membership-snapshot').textContent = 'creating ' + s.creating + ' · checking ' + s.checking
      + ' · retry ' + s.pendingRetry + ' · retry key ' + s.retryKeyPresent
      + ' · order ' + (s.order ? s.order.orderId + ' ' + s.order.status : 'none');
    membershipListeners.forEach(fn => {
      try {
        fn(s);
      } catch (e) {
        log('membership listener failed', String(e));
      }
    });
  }

  function setOrder(order) {
    if (!order || typeof order.orderId !== 'string') return;
    membership.order = order;
    $('order-id').value = order.orderId;
  }

  document.querySelectorAll('[data-membership]').forEach(b => b.addEventListener('click', () => {
    const op = b.dataset.membership;
    const payload = op === 'create_order' || op === 'order_status' || op === 'skin_set' ? fields(b) : {};
    if (op === 'create_order') {
      // A key is kept until the order is confirmed, so a retry resends the same one.
      if (membership.retryKey === null) membership.retryKey = uuid();
      payload.idempotencyKey = membership.retryKey;
      membership.creating = true;
      membership.pendingRetry = false;
    }
    if (op === 'order_status') membership.checking = true;
    membershipChanged();
    request('NativeMembership', membershipPending, op, payload);
  }));

  window.XiaoyaoMembership = {
    onNativeResult(r) {
      const op = reply(membershipPending, 'XiaoyaoMembership', 'membership-result', r);
      const result = r.ok && r.result ? r.result : {};
      if (op === 'create_order') {
        membership.creating = false;
        if (r.ok) {
          membership.retryKey = null;
          setOrder(result.order);
          if (typeof result.checkoutUrl === 'string') $('browser-url').value = result.checkoutUrl;
        } else {
          membership.pendingRetry = true;
        }
      } else if (op === 'order_status') {
        membership.checking = false;
        if (r.ok) setOrder(result.order);
      } else if (op === 'refresh' && r.ok) {
        // A refresh resends an unconfirmed order itself, so the page's retry key is no longer needed.
        membership.retryKey = null;
        membership.pendingRetry = false;
        if (typeof result.pendingOrderId === 'string'
          && !(membership.order && membership.order.orderId === result.pendingOrderId)) {
          setOrder({ orderId: result.pendingOrderId, status: 'pending' });
        }
      }
      membershipChanged();
    },
    onNativeResume() {
      log('XiaoyaoMembership.onNativeResume');
      membershipChanged();
    },
    onNativeSuspend() {
      // The native side drops every request in flight when it suspends.
      log('XiaoyaoMembership.onNativeSuspend');
      if (membership.creating) membership.pendingRetry = true;
      membership.creating = false;
      membership.checking = false;
      Object.keys(membershipPending).forEach(id => delete membershipPending[id]);
      membershipChanged();
    },
    subscribe(fn) {
      log('XiaoyaoMembership.subscribe');
      membershipListeners.push(fn);
    },
    snapshot
  };

  on('skin-pref', () => show('membership-result', 'cachedSkinPref: ' + call('NativeMembership', 'cachedSkinPref')));
  on('skin-remaining', () => show('membership-result',
    'cachedSkinRemainingMs: ' + call('NativeMembership', 'cachedSkinRemainingMs')));
  on('skin-pref-set', () => show('membership-result',
    'setSkinPref: ' + call('NativeMembership', 'setSkinPref', $('skin').value)));
  on('skin-applied-send', () => {
    call('NativeMembership', 'onSkinApplied', $('skin-applied').value);
    log('NativeMembership.onSkinApplied', $('skin-applied').value);
  });

  // ---- points ----

  on('points-send', () => {
    let payload;
    try {
      payload = JSON.parse($('points-payload').value || '{}');
    } catch (e) {
      show('points-result', 'payload is not JSON');
      return;
    }
    const method = $('points-method').value;
    const raw = JSON.stringify({ requestId: uuid(), payload });
    log('NativePoints.request', method + ' ' + raw);
    call('NativePoints', 'request', method, raw);
  });

  window.onNativePointsResult = packet => {
    log('onNativePointsResult', packet);
    show('points-result', packet.method + ': ' + (packet.ok ? JSON.stringify(packet.result, null, 2)
      : packet.error && packet.error.code));
  };

  $('points-image').addEventListener('change', () => {
    const file = $('points-image').files[0];
    $('points-preview').hidden = true;
    if (!file) return;
    log('image picked', file.name + ' ' + file.type + ' ' + file.size + ' B');
    const reader = new FileReader();
    reader.onload = () => {
      $('points-preview').src = reader.result;
      $('points-preview').hidden = false;
    };
    reader.readAsDataURL(file);
  });

  // ---- navigation ----

  let navEtag = null;

  on('nav-fetch', () => {
    log('NativeNav.fetch', String(navEtag));
    call('NativeNav', 'fetch', navEtag);
  });

  window.XiaoyaoHomeNavigation = {
    onNativeResult(r) {
      log('XiaoyaoHomeNavigation.onNativeResult', r);
      if (!r.ok) {
        show('nav-result', 'failed');
        return;
      }
      if (r.notModified) {
        show('nav-result', 'not modified (etag ' + navEtag + ')\n' + $('nav-result').textContent);
        return;
      }
      navEtag = r.etag || null;
      show('nav-result', 'etag ' + r.etag + '\n' + JSON.stringify(parse(r.body), null, 2));
      const images = $('nav-images');
      images.textContent = '';
      Object.keys(r.images || {}).forEach(url => {
        const image = document.createElement('img');
        image.src = r.images[url];
        image.alt = url;
        image.title = url;
        images.appendChild(image);
      });
    }
  };

  // ---- update ----

  function updateCall(method, data) {
    const id = uuid();
    log('NativeUpdate.' + method, id + ' ' + data);
    call('NativeUpdate', method, id, data);
  }

  on('update-debug', () => {
    const url = call('NativeUpdate', 'debugSourceUrl');
    show('update-result', 'debugSourceUrl: ' + JSON.stringify(url));
    if (url) $('update-manifest').value = url;
  });
  on('update-fetch', () => updateCall('fetchManifest', JSON.stringify({ url: $('update-manifest').value })));
  on('update-start', () => updateCall('startUpdate', JSON.stringify({
    url: $('update-url').value,
    backupUrl: $('update-backup').value,
    sha256: $('update-sha256').value,
    size: Number($('update-size').value)
  })));
  on('update-retry', () => updateCall('retryInstall', ''));
  on('update-cancel', () => updateCall('cancelDownload', ''));

  window.XiaoyaoUpdate = {
    onNativeEvent(e) {
      log('XiaoyaoUpdate.onNativeEvent', e);
      if (e.type === 'progress') {
        show('update-result', 'received ' + e.received + ' of ' + e.total);
        return;
      }
      show('update-result', e);
      const manifest = e.type === 'manifest' && e.ok ? parse(e.body) : null;
      if (manifest && typeof manifest === 'object') {
        // Fields named as startUpdate takes them are copied into the form.
        if (typeof manifest.url === 'string') $('update-url').value = manifest.url;
        if (typeof manifest.backupUrl === 'string') $('update-backup').value = manifest.backupUrl;
        if (typeof manifest.sha256 === 'string') $('update-sha256').value = manifest.sha256;
        if (manifest.size !== undefined) $('update-size').value = manifest.size;
      }
    }
  };

  // ---- in-app browser, clipboard and bookmarks ----

  function browser(method, ...args) {
    const r = call('NativeBrowser', method, ...args);
    log('NativeBrowser.' + method, String(r));
    show('browser-result', method + ': ' + JSON.stringify(parse(r), null, 2));
  }

  on('browser-open', () => browser('open', $('browser-url').value));
  on('browser-external', () => browser('openExternal', $('browser-url').value));
  on('browser-return', () => browser('returnToPage'));
  on('copy-text-send', () => browser('copyText', $('copy-text').value));
  on('copy-recovery-send', () => browser('copyRecoveryCode', $('copy-recovery').value));

  const BOOKMARKS = 'xy-bookmarks';

  function readBookmarks() {
    const list = JSON.parse(localStorage.getItem(BOOKMARKS) || '[]');
    if (!Array.isArray(list)) throw new Error('not a list');
    return list;
  }

  function renderBookmarks() {
    const list = $('bookmarks');
    list.textContent = '';
    let items = [];
    try {
      items = readBookmarks();
    } catch (e) {
      log('bookmarks unreadable', String(e));
    }
    items.forEach(b => {
      const item = document.createElement('li');
      const button = document.createElement('button');
      button.type = 'button';
      button.textContent = b.title || b.url;
      button.title = b.url;
      button.addEventListener('click', () => browser('open', b.url));
      item.appendChild(button);
      list.appendChild(item);
    });
  }

  /** Saves {"title","url"} from the in-app browser; the receipt is exactly {ok, error}. */
  function addBookmark(text) {
    let item;
    try {
      item = JSON.parse(text);
    } catch (e) {
      return 'invalid_json';
    }
    if (!item || typeof item !== 'object' || typeof item.title !== 'string' || typeof item.url !== 'string') {
      return 'invalid_schema';
    }
    if (!/^https?:\/\/[^\s]+$/i.test(item.url)) return 'invalid_web';
    let list;
    try {
      list = readBookmarks();
    } catch (e) {
      return 'storage_read_failed';
    }
    if (list.length >= 200) return 'bookmark_limit';
    let id;
    try {
      id = uuid();
    } catch (e) {
      return 'random_unavailable';
    }
    if (list.some(b => b.id === id)) return 'id_collision';
    const record = { id, title: item.title.slice(0, 200), url: item.url, addedAt: Date.now() };
    if (JSON.stringify(record).length > 4096) return 'record_too_large';
    list.push(record);
    const stored = JSON.stringify(list);
    try {
      localStorage.setItem(BOOKMARKS, stored);
    } catch (e) {
      return 'storage_write_failed';
    }
    try {
      if (localStorage.getItem(BOOKMARKS) !== stored) return 'readback_mismatch';
    } catch (e) {
      return 'readback_failed';
    }
    return '';
  }

  window.XiaoyaoBrowserBookmarks = {
    add(text) {
      const error = addBookmark(text);
      const receipt = { ok: error === '', error };
      log('XiaoyaoBrowserBookmarks.add', String(text) + ' → ' + JSON.stringify(receipt));
      renderBookmarks();
      return receipt;
    }
  };

  // ---- panels, back and pause ----

  let openPanel = null;

  /** Marks a section as the open panel and brings it into view. */
  function openSection(id) {
    if (openPanel) openPanel.classList.remove('open');
    openPanel = $(id);
    openPanel.classList.add('open');
    openPanel.scrollIntoView();
    return true;
  }

  function closePanel() {
    if (openPanel) openPanel.classList.remove('open');
    openPanel = null;
    window.scrollTo(0, 0);
  }

  window.XiaoyaoBrowserControls = {
    openMode() {
      log('XiaoyaoBrowserControls.openMode');
      return openSection('mode');
    },
    openHome() {
      log('XiaoyaoBrowserControls.openHome');
      closePanel();
      return true;
    }
  };

  /** Back closes an open panel; with none open the shell handles back. */
  window.previewBack = () => {
    const consumed = openPanel !== null;
    if (consumed) closePanel();
    log('previewBack', String(consumed));
    return consumed;
  };

  window.XiaoyaoUiPause = p => {
    paused = !!p;
    log('XiaoyaoUiPause', String(paused));
    call('NativeVpn', 'setHomePageVisible', !paused && $('home-visible').checked);
  };

  on('exit-allowed', () => show('launcher-result',
    'isHomeExitAllowed: ' + call('NativeLauncherExit', 'isHomeExitAllowed')));
  on('call-me-back', () => {
    log('NativeLauncherExit.callMeBack');
    call('NativeLauncherExit', 'callMeBack');
  });
  on('log-clear', () => {
    $('log').textContent = '';
  });

  // ---- CSS variables set by the shell ----

  function showCssVars() {
    const style = document.documentElement.style;
    const text = '--xy-native-bottom ' + (style.getPropertyValue('--xy-native-bottom') || 'unset')
      + ' · --xy-type-scale ' + (style.getPropertyValue('--xy-type-scale') || 'unset');
    if ($('css-vars').textContent !== text) {
      $('css-vars').textContent = text;
      log('css', text);
    }
  }

  new MutationObserver(showCssVars).observe(document.documentElement, { attributes: true, attributeFilter: ['style'] });

  // ---- start ----

  $('bridges').textContent = BRIDGES.map(name => name + (window[name] ? ' ✓' : ' ✗')).join(' · ')
    + (window.NativeUi ? ' (NativeUi has no page methods)' : '');
  showCssVars();
  renderBookmarks();
  membershipChanged();
  $('boot-connect').checked = call('NativeVpn', 'getBootConnectEnabled') === true;
  call('NativeVpn', 'setHomePageVisible', $('home-visible').checked);
  renderStatus(parse(call('NativeVpn', 'getStatus')));
}());
