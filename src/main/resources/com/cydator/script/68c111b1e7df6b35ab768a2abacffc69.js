(function (w) {
  // A second evaluation in the same page changes nothing.
  if (w.__sg_setSpeed) return;
  var speed = 1, enabled = true, clocks = [];
  function rate() { return enabled ? speed : 1; }
  // A clock runs rate() times as fast as the real one from its last rebase, so a change of rate
  // rebases every clock first and time goes on from where it stood, with no jump.
  function clock(real) {
    var c = { real: real, realBase: real() };
    c.base = c.realBase;
    c.at = function (t) { return c.base + (t - c.realBase) * rate(); };
    c.now = function () { return c.at(c.real()); };
    clocks.push(c);
    return c;
  }
  function change(apply) {
    for (var i = 0; i < clocks.length; i++) {
      var t = clocks[i].real();
      clocks[i].base = clocks[i].at(t);
      clocks[i].realBase = t;
    }
    apply();
  }
  function timer(original) {
    return function (fn, delay) {
      var args = Array.prototype.slice.call(arguments);
      args[1] = (delay || 0) / rate();
      return original.apply(w, args);
    };
  }
  var perf = w.performance, perfNow = perf.now, raf = w.requestAnimationFrame;
  Date.now = clock(Date.now).now;
  var perfClock = clock(function () { return perfNow.call(perf); });
  perf.now = perfClock.now;
  w.requestAnimationFrame = function (fn) {
    return raf.call(w, function (t) { fn(perfClock.at(t)); });
  };
  w.setTimeout = timer(w.setTimeout);
  w.setInterval = timer(w.setInterval);
  w.__sg_setSpeed = function (s) { change(function () { speed = s; }); };
  w.__sg_setEnable = function (e) { change(function () { enabled = e; }); };
})(window);
