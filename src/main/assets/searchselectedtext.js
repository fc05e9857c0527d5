/*
 * Full-text search of one chapter in the search dialog's hidden WebView (TextHighlightActivity).
 * window.interface gives the keyword and takes each match: a few words around it and the x of its
 * start, from which the dialog works out the page.
 */

var runProcess = true;

function setRunProcess(run) {
    runProcess = run;
}

function searchTextNodes() {
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    var nodes = [];
    while (walker.nextNode()) {
        nodes.push(walker.currentNode);
    }
    return nodes;
}

/* The rectangle of the character at a body offset. */
function searchRectAt(nodes, offset) {
    var count = 0;
    for (var i = 0; i < nodes.length; i++) {
        var length = nodes[i].nodeValue.length;
        if (offset < count + length) {
            var range = document.createRange();
            range.setStart(nodes[i], offset - count);
            range.setEnd(nodes[i], offset - count + 1);
            return range.getBoundingClientRect();
        }
        count += length;
    }
    return null;
}

function searchSnippet(text, start, end) {
    var from = Math.max(start - 40, 0);
    var to = Math.min(end + 40, text.length);
    var snippet = text.substring(from, to);
    if (from > 0) {
        snippet = snippet.replace(/^\S*\s+/, '');
    }
    if (to < text.length) {
        snippet = snippet.replace(/\s+\S*$/, '');
    }
    return snippet.replace(/\s+/g, ' ').trim();
}

/*
 * Reports every match of the keyword (case ignored) with setSearchTxt and setxy, then
 * chapterFinished. The x is measured from the left edge of the content, or from its right edge
 * in vertical right-to-left text. Stopped by setRunProcess(false), it reports nothing more.
 */
function getsearchtext() {
    var keyword = (window.interface.getSearchDone() || '').toLowerCase();
    var style = window.getComputedStyle(document.body);
    var mode = style.getPropertyValue('-webkit-writing-mode') || style.writingMode || '';
    var verticalRtl = window.interface.getRTL() && mode.indexOf('vertical') != -1;
    var nodes = searchTextNodes();
    var text = '';
    for (var i = 0; i < nodes.length; i++) {
        text += nodes[i].nodeValue;
    }
    var lower = text.toLowerCase();
    var at = keyword.length > 0 ? lower.indexOf(keyword) : -1;
    while (at != -1) {
        if (!runProcess) {
            return;
        }
        var rect = searchRectAt(nodes, at);
        var x = verticalRtl ? document.documentElement.getBoundingClientRect().right - rect.right : rect.left + window.scrollX;
        window.interface.setSearchTxt(searchSnippet(text, at, at + keyword.length));
        window.interface.setxy(Math.round(x), verticalRtl);
        at = lower.indexOf(keyword, at + keyword.length);
    }
    if (runProcess) {
        window.interface.chapterFinished();
    }
}
