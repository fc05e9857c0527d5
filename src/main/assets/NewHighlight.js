/*
 * Page functions of the selection menus and of the stored highlights and notes, shared by the
 * reflowable and the fixed-layout readers. Offsets count the characters of the text of
 * document.body, every text node in document order, as New_HighlightedString.js does.
 */

var markClass = 'nh-mark';

/* The body offset of a range boundary point. */
function offsetOfPoint(node, offset) {
    var range = document.createRange();
    range.setStart(document.body, 0);
    range.setEnd(node, offset);
    return range.toString().length;
}

/* Hands the offsets of the current selection to the reader as "start:end" ("0:0" with none). */
function getSelectionPosition() {
    var selection = window.getSelection();
    var start = 0;
    var end = 0;
    if (selection.rangeCount > 0) {
        var range = selection.getRangeAt(0);
        start = offsetOfPoint(range.startContainer, range.startOffset);
        end = offsetOfPoint(range.endContainer, range.endOffset);
    }
    window.interface.getNHJSValue(start + ':' + end);
}

/* The menus of the selection: the reader swaps them in; the selection stays. */
function CreateMainBox() {
    window.interface.openMainBox();
}

function CreateHighlightcolor() {
    window.interface.openHighlightColorBox();
}

function CreateLangBox() {
    window.interface.openLangBox();
}

function styleMark(mark, type, colour) {
    mark.setAttribute('data-type', type);
    mark.style.backgroundColor = colour || '#f2e265';
    mark.style.color = type.indexOf('night') != -1 ? '#000000' : '';
    mark.style.borderBottom = type.indexOf('note') == 0 ? '2px dotted #c0392b' : '';
}

/*
 * Marks the characters [start, end) of the body: type highlight or note (the night variants keep
 * the text dark on the colour), colour a CSS colour; remove or removenight unwraps every mark that
 * overlaps the range. node is document.body in every call. The selection is cleared.
 */
function setselectionrange(node, start, end, type, colour) {
    window.getSelection().removeAllRanges();
    if (type.indexOf('remove') == 0) {
        removeMarks(start, end);
        return;
    }
    var nodes = bodyTextNodes();
    var count = 0;
    for (var i = 0; i < nodes.length; i++) {
        var text = nodes[i];
        var length = text.nodeValue.length;
        var from = Math.max(start - count, 0);
        var to = Math.min(end - count, length);
        count += length;
        if (from >= to || !/\S/.test(text.nodeValue.substring(from, to))) {
            continue;
        }
        if (to < length) {
            text.splitText(to);
        }
        if (from > 0) {
            text = text.splitText(from);
        }
        var parent = text.parentNode;
        if (parent.className == markClass && parent.childNodes.length == 1) {
            styleMark(parent, type, colour);
            continue;
        }
        var mark = document.createElement('span');
        mark.className = markClass;
        styleMark(mark, type, colour);
        parent.insertBefore(mark, text);
        mark.appendChild(text);
    }
}

function removeMarks(start, end) {
    var marks = document.querySelectorAll('span.' + markClass);
    for (var i = 0; i < marks.length; i++) {
        var mark = marks[i];
        var from = offsetOfPoint(mark, 0);
        if (from < end && from + mark.textContent.length > start) {
            var parent = mark.parentNode;
            while (mark.firstChild) {
                parent.insertBefore(mark.firstChild, mark);
            }
            parent.removeChild(mark);
            parent.normalize();
        }
    }
}
