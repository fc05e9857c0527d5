// Runs the reflowable reader's page scripts (src/main/assets) on a jsdom page. jsdom has no layout,
// so each character gets a box from a plain model: 10 px wide, pages of 100 px side by side.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const assets = path.join(__dirname, '../../main/assets');
const CHAR = 10;

function page(body) {
    const dom = new JSDOM('<html><head></head><body>' + body + '</body></html>', { runScripts: 'outside-only' });
    const w = dom.window;
    const calls = [];
    w.interface = new Proxy({}, { get: (t, name) => (...args) => calls.push([name, ...args]) });
    w.scrollX = 0;
    const startOf = (node) => {
        let count = 0;
        const walker = w.document.createTreeWalker(w.document.body, w.NodeFilter.SHOW_TEXT);
        while (walker.nextNode() && walker.currentNode !== node) count += walker.currentNode.nodeValue.length;
        return count;
    };
    w.Range.prototype.getBoundingClientRect = function () {
        const from = startOf(this.startContainer) + this.startOffset;
        const to = this.endContainer.nodeType === 3 ? startOf(this.endContainer) + this.endOffset : from + this.endContainer.textContent.length;
        const left = from * CHAR - w.scrollX;
        return { left, right: left + (to - from) * CHAR, top: 0, bottom: 20, width: (to - from) * CHAR, height: 20 };
    };
    w.Range.prototype.getClientRects = function () { return [this.getBoundingClientRect()]; };
    w.innerWidth = 100;
    w.innerHeight = 400;
    w.eval(fs.readFileSync(path.join(assets, 'New_HighlightedString.js'), 'utf8'));
    return { w, calls };
}

test('chkOnlyImg tells an image-only chapter from a text chapter', () => {
    const text = page('<p>Lin planted seeds.</p><img src="a.png">');
    text.w.chkOnlyImg();
    const image = page('<p> <img src="a.png"> </p>');
    image.w.chkOnlyImg();
    assert.deepStrictEqual([text.calls, image.calls], [[['setImageJSBoolean', false]], [['setImageJSBoolean', true]]]);
});

test('setLastReadPageJs reports the x of the offset, or nothing past the text', () => {
    const { w, calls } = page('<h1>Seeds</h1><p>Lin planted seven seeds.</p>');
    w.scrollX = 200;
    w.setLastReadPageJs(12, false, false);
    w.setLastReadPageJs(500, false, false);
    assert.deepStrictEqual(calls, [['setLastReadPageJsReturn', 120, false], ['setLastReadPageJsReturnNothing']]);
});

test('createSelectionFromPoint reports the first character on the page in view and its words', () => {
    const { w, calls } = page('<p>0123456789</p><p>abcdefghij klmnop</p>');
    w.scrollX = 100;
    w.createSelectionFromPoint(0, 0, 70, 340);
    assert.deepStrictEqual(calls, [['setLastPagePosition', 10], ['setCurrentPageStartWord', 'abcdefghij klmnop']]);
});

test('getBookmarkListInCurrentPage keeps the offsets on the given page', () => {
    const { w, calls } = page('<p>' + 'x'.repeat(40) + '</p>');
    w.getBookmarkListInCurrentPage('[0,12,19,25]', 2, 100, false, false);
    assert.deepStrictEqual(calls, [['setBookmarkListInCurrentPage', '[12,19]']]);
});

test('HtmlPrefs.js runs as one javascript: line and sets the font family on text tags', () => {
    const prefs = fs.readFileSync(path.join(assets, 'HtmlPrefs.js'), 'utf8');
    assert.ok(!prefs.includes('//') && !prefs.includes('%'));
    const { w } = page('<p>Rain</p><div><span>came</span></div>');
    // The reader joins the file's lines (StreamTextReader) into a javascript: URL, as WebViewStyler does.
    w.eval('(function(){' + prefs.split('\n').join('') + "initDocTags();updatePreference('font-family','Arial');})()");
    const p = w.document.querySelector('p');
    assert.deepStrictEqual([p.style.getPropertyValue('font-family'), p.style.getPropertyPriority('font-family'),
        w.document.querySelector('span').style.getPropertyValue('font-family')], ['Arial', 'important', 'Arial']);
});
