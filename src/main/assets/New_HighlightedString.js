/*
 * Page functions of the reflowable reader: layout checks and positions. A position is a character
 * offset into the text of document.body, every text node counted in document order.
 */

function bodyTextNodes() {
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    var nodes = [];
    while (walker.nextNode()) {
        nodes.push(walker.currentNode);
    }
    return nodes;
}

/* The text node and the offset in it that hold the character at a body offset, or null. */
function pointAtOffset(offset) {
    var nodes = bodyTextNodes();
    var count = 0;
    for (var i = 0; i < nodes.length; i++) {
        var length = nodes[i].nodeValue.length;
        if (offset < count + length) {
            return {node: nodes[i], offset: offset - count};
        }
        count += length;
    }
    return null;
}

/* The viewport rectangle of the character at a body offset, or null past the end of the text. */
function rectAtOffset(offset) {
    var point = pointAtOffset(offset);
    if (point == null) {
        return null;
    }
    var range = document.createRange();
    range.setStart(point.node, point.offset);
    range.setEnd(point.node, point.offset + 1);
    var rects = range.getClientRects();
    return rects.length > 0 ? rects[0] : range.getBoundingClientRect();
}

/* The x of the character in CSS px from the start of the content: the left edge, or the right edge in vertical right-to-left text. */
function contentX(rect, vertical) {
    if (vertical) {
        return Math.round(document.documentElement.getBoundingClientRect().right - rect.right);
    }
    return Math.round(rect.left + window.scrollX);
}

function isVertical() {
    var style = window.getComputedStyle(document.body);
    var mode = style.getPropertyValue('-webkit-writing-mode') || style.writingMode || '';
    return mode.indexOf('vertical') !== -1;
}

function chkOnlyImg() {
    var hasImage = document.querySelector('img,svg,image') != null;
    window.interface.setImageJSBoolean(hasImage && document.body.textContent.trim().length == 0);
}

function writingload() {
    var style = window.getComputedStyle(document.body);
    window.interface.scrollStyleJS(style.getPropertyValue('-webkit-writing-mode') || style.writingMode || 'horizontal-tb');
}

/* Asks the reader to show the page that holds the character at the offset. */
function setLastReadPageJs(offset, rtl, vertical) {
    var rect = rectAtOffset(offset);
    if (rect == null) {
        window.interface.setLastReadPageJsReturnNothing();
        return;
    }
    window.interface.setLastReadPageJsReturn(contentX(rect, rtl && vertical), rtl);
}

/* The offset of the first character shown inside the box (viewport CSS px), or -1. */
function firstOffsetInBox(left, top, right, bottom) {
    var nodes = bodyTextNodes();
    var count = 0;
    var range = document.createRange();
    for (var i = 0; i < nodes.length; i++) {
        var node = nodes[i];
        range.selectNodeContents(node);
        var box = range.getBoundingClientRect();
        if (box.right >= left && box.left <= right && box.bottom >= top && box.top <= bottom) {
            for (var j = 0; j < node.nodeValue.length; j++) {
                range.setStart(node, j);
                range.setEnd(node, j + 1);
                var rect = range.getBoundingClientRect();
                if ((rect.width > 0 || rect.height > 0) && rect.left >= left && rect.left < right && rect.top < bottom && rect.bottom > top) {
                    return count + j;
                }
            }
        }
        count += node.nodeValue.length;
    }
    return -1;
}

function reportPagePosition(left, top, right, bottom, rtl) {
    var offset = firstOffsetInBox(left, top, right, bottom);
    if (offset < 0) {
        window.interface.setCurrentPageStartWord('');
        return;
    }
    if (rtl) {
        window.interface.setLastPagePositionRTL(offset);
    } else {
        window.interface.setLastPagePosition(offset);
    }
    window.interface.setCurrentPageStartWord(document.body.textContent.substr(offset, 100));
}

/* Reports the position and the first words of the page in view; no selection is left on the page. */
function createSelectionFromPoint(left, top, right, bottom) {
    reportPagePosition(left, top, right, bottom, false);
}

/* Vertical right-to-left pages start at the right edge, so the whole view is searched. */
function createSelectionFromPointRTL(right, bottom, left, top, page) {
    reportPagePosition(0, 0, window.innerWidth, window.innerHeight, true);
}

/* Hands back the bookmark offsets, of those given as a JSON array, that lie on the page. */
function getBookmarkListInCurrentPage(offsetsJson, page, pageWidth, rtl, vertical) {
    var offsets = JSON.parse(offsetsJson);
    var found = [];
    for (var i = 0; i < offsets.length; i++) {
        var rect = rectAtOffset(offsets[i]);
        if (rect == null) {
            continue;
        }
        var x = contentX(rect, rtl && vertical);
        var onPage;
        if (rtl && vertical) {
            onPage = x > window.innerWidth ? Math.ceil((x - window.innerWidth) / pageWidth) + 1 : 1;
        } else {
            onPage = Math.floor(x / pageWidth) + 1;
        }
        if (onPage == page) {
            found.push(offsets[i]);
        }
    }
    window.interface.setBookmarkListInCurrentPage(JSON.stringify(found));
}
