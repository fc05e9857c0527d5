// Runs the selection, highlight, search and read-along page scripts (src/main/assets) on a jsdom page.
// jsdom has no layout: characters and elements get boxes from a plain model, pages 100 px wide.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const assets = path.join(__dirname, '../../main/assets');

function page(body, scripts, answers = {}) {
    const w = new JSDOM('<html><head></head><body>' + body + '</body></html>', { runScripts: 'outside-only' }).window;
    const calls = [];
    w.interface = new Proxy({}, { get: (t, name) => (...args) => { calls.push([name, ...args]); return answers[name]; } });
    w.scrollX = 0;
    w.innerWidth = 100;
    for (const name of scripts) w.eval(fs.readFileSync(path.join(assets, name), 'utf8'));
    return { w, calls, doc: w.document };
}

const marking = ['New_HighlightedString.js', 'NewHighlight.js'];
const marks = (doc) => [...doc.querySelectorAll('span.nh-mark')].map((m) => [m.textContent, m.style.backgroundColor, m.style.color]);

test('a selection across elements is reported as offsets and marked, then the selection is gone', () => {
    const { w, calls, doc } = page('<h1>Seeds</h1><p>Lin <b>planted</b> seven seeds.</p>', marking);
    const range = doc.createRange();
    range.setStart(doc.querySelector('b').firstChild, 3);
    range.setEnd(doc.querySelector('p').lastChild, 6);
    w.getSelection().addRange(range);
    w.getSelectionPosition();
    w.CreateHighlightcolor();
    assert.deepStrictEqual(calls, [['getNHJSValue', '12:22'], ['openHighlightColorBox']]);
    w.setselectionrange(doc.body, 12, 22, 'highlight', '#cdde71');
    assert.deepStrictEqual(marks(doc), [['nted', 'rgb(205, 222, 113)', ''], [' seven', 'rgb(205, 222, 113)', '']]);
    assert.strictEqual(w.getSelection().rangeCount, 0);
    assert.strictEqual(doc.body.textContent, 'SeedsLin planted seven seeds.');
});

test('drawing a mark again restyles it in place; night and note styles', () => {
    const { w, doc } = page('<p>Rain came down.</p>', marking);
    w.setselectionrange(doc.body, 5, 9, 'highlight', '#f2e265');
    w.setselectionrange(doc.body, 5, 9, 'highlightnight', '#9ed1e5');
    w.setselectionrange(doc.body, 10, 14, 'note');
    assert.deepStrictEqual(marks(doc), [['came', 'rgb(158, 209, 229)', 'rgb(0, 0, 0)'], ['down', 'rgb(242, 226, 101)', '']]);
    assert.strictEqual(doc.querySelectorAll('span span').length, 0);
    assert.ok(doc.querySelectorAll('span.nh-mark')[1].style.borderBottom.includes('dotted'));
});

test('remove unwraps the marks over the range, keeps the others and the offsets', () => {
    const { w, doc } = page('<p>one two three four</p>', marking);
    w.setselectionrange(doc.body, 0, 3, 'highlight', 'yellow');
    w.setselectionrange(doc.body, 4, 13, 'note', '#f2e265');
    w.setselectionrange(doc.body, 6, 10, 'removenight');
    w.setselectionrange(doc.body, 0, 0, 'remove');
    assert.deepStrictEqual(marks(doc).map((m) => m[0]), ['one']);
    assert.strictEqual(doc.querySelector('p').childNodes.length, 2);
    w.setselectionrange(doc.body, 14, 18, 'highlight', 'pink');
    assert.deepStrictEqual(marks(doc).map((m) => m[0]), ['one', 'four']);
});

test('android_selection.js brings the shared functions to a blank page only', () => {
    const blank = page('', ['android_selection.js']);
    const text = page('<p>a</p>', [...marking, 'android_selection.js']);
    assert.deepStrictEqual([...blank.doc.head.querySelectorAll('script')].map((s) => s.src),
        ['file:///android_asset/New_HighlightedString.js', 'file:///android_asset/NewHighlight.js']);
    assert.strictEqual(text.doc.head.querySelectorAll('script').length, 0);
});

function searchPage(body, answers) {
    const p = page(body, ['searchselectedtext.js'], { getRTL: false, ...answers });
    const w = p.w;
    w.Range.prototype.getBoundingClientRect = function () {
        let from = this.startOffset;
        const walker = w.document.createTreeWalker(w.document.body, w.NodeFilter.SHOW_TEXT);
        while (walker.nextNode() && walker.currentNode !== this.startContainer) from += walker.currentNode.nodeValue.length;
        return { left: from * 10 - w.scrollX, right: from * 10 + 10 - w.scrollX };
    };
    return p;
}

test('getsearchtext reports each match, case ignored, with its words and x, then the chapter end', () => {
    const { w, calls } = searchPage('<p>Seeds grow in the dark soil under the old stone wall by the gate.</p>\n<p>Lin planted <i>se</i>eds in the spring rain.</p>', { getSearchDone: 'SEEDS' });
    w.scrollX = 300;
    w.getsearchtext();
    assert.deepStrictEqual(calls.filter((c) => c[0] !== 'getSearchDone' && c[0] !== 'getRTL'), [
        ['setSearchTxt', 'Seeds grow in the dark soil under the old'], ['setxy', 0, false],
        ['setSearchTxt', 'stone wall by the gate. Lin planted seeds in the spring rain.'], ['setxy', 780, false],
        ['chapterFinished']]);
});

test('getsearchtext stopped by setRunProcess(false) reports nothing; an empty chapter just finishes', () => {
    const stopped = searchPage('<p>rain</p>', { getSearchDone: 'rain' });
    stopped.w.eval('setRunProcess(false)');
    stopped.w.getsearchtext();
    const empty = searchPage('', { getSearchDone: 'rain' });
    empty.w.getsearchtext();
    assert.deepStrictEqual([stopped.calls.map((c) => c[0]), empty.calls.map((c) => c[0])],
        [['getSearchDone', 'getRTL'], ['getSearchDone', 'getRTL', 'chapterFinished']]);
});

test('PlayAudio starts on the page, highLightNext steps, turns the page and completes the chapter', () => {
    const pars = [['a', 20], ['b', 120], ['c', 150], ['d', 230]].map(([id], i) => ({ srcId: id, src: '/book/audio/ch1.mp3', start: String(i), end: String(i + 1) }));
    const body = ['a', 'b', 'c', 'd'].map((id) => '<span id="' + id + '">' + id + '</span>').join('');
    const { w, calls, doc } = page(body, [], { onready: JSON.stringify(pars) });
    const left = { a: 20, b: 120, c: 150, d: 230 };
    w.HTMLElement.prototype.getBoundingClientRect = function () { return { left: left[this.id] - w.scrollX }; };
    w.eval(fs.readFileSync(path.join(assets, 'reflowableLayout.js'), 'utf8'));
    const active = () => [...doc.querySelectorAll('.-epub-media-overlay-active')].map((e) => e.id).join();
    const steps = [];
    const step = (run) => { calls.length = 0; run(); steps.push([active(), calls.filter((c) => c[0] !== 'onready')]); };
    steps.push(['', calls.slice(1)]);
    w.scrollX = 100;
    step(() => w.PlayAudio(100, ''));
    step(() => w.highLightNext(100));
    step(() => w.highLightNext(100));
    w.scrollX = 200;
    step(() => w.PlayAudio(200, ''));
    step(() => w.highLightNext(200));
    assert.deepStrictEqual(steps, [
        ['', [['setPlayVisible', true]]],
        ['b', [['mediaPath', '/book/audio/ch1.mp3', '1', '2']]],
        ['c', [['mediaPath', '/book/audio/ch1.mp3', '2', '3']]],
        ['d', [['goToNext']]],
        ['d', [['mediaPath', '/book/audio/ch1.mp3', '3', '4']]],
        ['', [['chapterCompleted']]]]);
});
