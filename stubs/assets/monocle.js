/* Stand-in for the Monocle paged reader script, which no registry here serves: only the members
 * the reading screen calls. The reader lays its element's content out in pages one screen wide
 * (CSS columns), turns them one at a time, and reports page numbers on the console as
 * "CURRENT:<n>" and "LAST:<n>", counted from 1. */
var Monocle = (function () {
  var current = null;

  function pageWidth() { return current.element.clientWidth || window.innerWidth; }

  function lastPage() { return Math.max(1, Math.ceil(current.element.scrollWidth / pageWidth())); }

  function show(page) {
    current.page = Math.max(1, Math.min(page, lastPage()));
    current.element.scrollLeft = (current.page - 1) * pageWidth();
  }

  function layOut() {
    var style = current.element.style;
    style.height = window.innerHeight + 'px';
    style.overflow = 'hidden';
    style.columnWidth = style.webkitColumnWidth = pageWidth() + 'px';
    style.columnGap = style.webkitColumnGap = '0px';
    style.columnFill = 'auto';
    show(current.page);
  }

  function Reader(id, bookData, options) {
    if (options && options.stylesheet) {
      var sheet = document.createElement('style');
      sheet.textContent = options.stylesheet;
      document.head.appendChild(sheet);
    }
    current = { element: document.getElementById(id), page: 1, addControl: function () {} };
    layOut();
    return current;
  }

  function Magnifier() {}
  Magnifier.magnify = function (size) { current.element.style.fontSize = size + 'px'; layOut(); };

  var Instant = {
    turner: function (direction) { show(current.page + direction); },
    getConsolePageNumber: function () { console.log('CURRENT:' + current.page); },
    getConsoleLastPageNumber: function () { console.log('LAST:' + lastPage()); }
  };

  return { Reader: Reader, Panels: { Marginal: {} }, Flippers: { Instant: Instant }, Controls: { Magnifier: Magnifier } };
})();
