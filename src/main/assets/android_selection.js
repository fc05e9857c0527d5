/*
 * Selection and highlight functions of the fixed-layout pages (DoublePageFragment). They are the
 * reflowable reader's: NewHighlight.js with the offsets of New_HighlightedString.js, which every
 * page read through readHtmlWithScripts already holds. A blank side of a spread holds only this
 * file and gets them here.
 */
(function () {
    if (typeof setselectionrange == 'function') {
        return;
    }
    var names = ['New_HighlightedString.js', 'NewHighlight.js'];
    for (var i = 0; i < names.length; i++) {
        var script = document.createElement('script');
        script.src = 'file:///android_asset/' + names[i];
        document.head.appendChild(script);
    }
})();
