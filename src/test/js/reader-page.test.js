// Runs the reflowable reader's page scripts (src/main/assets) where no layout is involved, on a jsdom
// page; reader-page-layout.test.js runs the layout-bound ones in Chromium.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const assets = path.join(__dirname, '../../main/assets');

function page(body) {
    const dom = new JSDOM('<html><head></head><body>' + body + '</body></html>', { runScripts: 'outside-only' });
    const w = dom.window;
    const calls = [];
    w.interface = new Proxy({}, { get: (t, name) => (...args) => calls.push([name, ...args]) });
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

test('setLastReadPageJs past the end of the text reports nothing', () => {
    const { w, calls } = page('<h1>Seeds</h1><p>Lin planted seven seeds.</p>');
    w.setLastReadPageJs(500, false, false);
    assert.deepStrictEqual(calls, [['setLastReadPageJsReturnNothing']]);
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
