// Runs the fixed-layout page script (src/main/assets/fixedLayout.js) on a jsdom page whose bridge
// records the calls the Java side would receive.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

function page(clips) {
    const dom = new JSDOM('<html><head><meta name="viewport" content="width=600,height=800"></head>'
        + '<body><p id="t1">The night is dark.</p><p id="t2">The moon.</p></body></html>', { runScripts: 'outside-only' });
    const w = dom.window;
    const calls = [];
    w.interface = {
        onready: () => JSON.stringify(clips),
        isOverlayPlaying: () => false,
        setPlayVisible: (v) => calls.push(['setPlayVisible', v]),
        mediaPath: (...a) => calls.push(['mediaPath', ...a]),
        chapterCompleted: () => calls.push(['chapterCompleted']),
    };
    w.eval(fs.readFileSync(path.join(__dirname, '../../main/assets/fixedLayout.js'), 'utf8'));
    w.document.dispatchEvent(new w.Event('DOMContentLoaded'));
    return { w, calls };
}

test('a page with an overlay shows the play button; one without finishes at once', () => {
    const withAudio = page([{ srcId: 't1', start: '0.000', end: '1.000', src: '/book/a.wav' }]);
    assert.deepStrictEqual(withAudio.calls, [['setPlayVisible', true]]);
    const silent = page([]);
    silent.w.PlayAudio();
    assert.deepStrictEqual(silent.calls, [['chapterCompleted']]);
});

test('srcHighlightFL marks one element at a time and removeAllHighlight clears it', () => {
    const { w } = page([]);
    w.srcHighlightFL('t1');
    w.srcHighlightFL('t2');
    const marked = () => [...w.document.querySelectorAll('.-epub-media-overlay-active')].map((e) => e.id);
    assert.deepStrictEqual(marked(), ['t2']);
    w.removeAllHighlight();
    assert.deepStrictEqual(marked(), []);
});

test('setViewPort fits the page: centred alone, against the spine in a spread', () => {
    const { w } = page([]);
    w.setViewPort(900, 800, 1, 1, 1); // height decides: scale 1, 150 px each side
    assert.strictEqual(w.document.body.style.transform, 'translate(150px,0) scale(1)');
    const left = page([]).w;
    left.setViewPort(2000, 1600, 2, 1, 2); // 1000 x 800 css px: scale 1, against the right edge
    assert.strictEqual(left.document.body.style.transform, 'translate(400px,0) scale(1)');
    const right = page([]).w;
    right.setViewPort(1000, 400, 2, 2, 1); // scale 0.5, against the left edge
    assert.strictEqual(right.document.body.style.transform, 'translate(0px,0) scale(0.5)');
});
