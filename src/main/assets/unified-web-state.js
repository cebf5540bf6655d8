// Serves an allowed page's localStorage and document.cookie from the app's shared state
// (the UnifiedWebStateBridge interface) and records each navigation as the last route.
(function () {
  var bridge = window.UnifiedWebStateBridge;
  if (!bridge || window.__unifiedWebStateInstalled || !bridge.isAllowedUrl(location.href)) {
    return;
  }
  window.__unifiedWebStateInstalled = true;

  var storage = {
    getItem: function (key) { return bridge.getItem(location.href, String(key)); },
    setItem: function (key, value) { bridge.setItem(location.href, String(key), String(value)); },
    removeItem: function (key) { bridge.removeItem(location.href, String(key)); },
    clear: function () { bridge.clear(location.href); },
    key: function (index) { return bridge.key(location.href, index); }
  };
  Object.defineProperty(storage, 'length', {
    get: function () { return bridge.length(location.href); }
  });
  Object.defineProperty(window, 'localStorage', {
    configurable: true,
    get: function () { return storage; }
  });
  Object.defineProperty(document, 'cookie', {
    configurable: true,
    get: function () { return bridge.getCookies(location.href); },
    set: function (value) { bridge.setCookie(location.href, String(value)); }
  });

  var record = function () { bridge.recordRoute(location.href); };
  ['pushState', 'replaceState'].forEach(function (name) {
    var original = history[name];
    history[name] = function () {
      var result = original.apply(this, arguments);
      record();
      return result;
    };
  });
  window.addEventListener('popstate', record);
  window.addEventListener('hashchange', record);
  record();
})();
