// Runs the reader's position functions in headless Chromium (Debian's chromium-headless-shell) on a
// chapter laid out in columns as the reader lays it out: pages 300 px wide with a 300 px gap.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const os = require('node:os');
const path = require('node:path');
const { execFileSync } = require('node:child_process');

const script = path.join(__dirname, '../../main/assets/New_HighlightedString.js');
const WORDS = 'Then the rain came for a whole week and the path turned to mud. ';

function run(body) {
    const file = path.join(fs.mkdtempSync(path.join(os.tmpdir(), 'reader-')), 'page.html');
    fs.writeFileSync(file, '<html><head><style>body{margin:0;padding:0;height:210px;-webkit-column-width:300px;-webkit-column-gap:300px;}</style>'
        + '<script>var calls=[];window.interface=new Proxy({},{get:function(t,n){return function(){calls.push([n].concat([].slice.call(arguments)));};}});</script>'
        + '<script src="file://' + script + '"></script></head><body>' + WORDS.repeat(40)
        + '<span id="mark">M</span>' + WORDS.repeat(40) + '<script>window.onload=function(){' + body
        + 'document.documentElement.setAttribute("data-calls",JSON.stringify(calls));};</script></body></html>');
    const dom = execFileSync('chromium-headless-shell', ['--no-sandbox', '--disable-gpu', '--window-size=300,240',
        '--allow-file-access-from-files', '--virtual-time-budget=2000', '--dump-dom', 'file://' + file], { encoding: 'utf8', stdio: ['ignore', 'pipe', 'ignore'] });
    return JSON.parse(dom.match(/data-calls="([^"]*)"/)[1].replace(/&quot;/g, '"').replace(/&amp;/g, '&'));
}

const MARK = WORDS.length * 40;
const pageOf = (x) => Math.floor(x / 600) + 1;

test('setLastReadPageJs finds the page of an offset in the columns', () => {
    const calls = run('window.interface.markX(Math.round(document.getElementById("mark").getBoundingClientRect().left));setLastReadPageJs(' + MARK + ',false,false);');
    assert.ok(pageOf(calls[0][1]) > 2);
    assert.deepStrictEqual(calls[1], ['setLastReadPageJsReturn', calls[0][1], false]);
});

test('createSelectionFromPoint reports the first character of the page in view, without a selection', () => {
    const calls = run('window.scrollTo(1200,0);createSelectionFromPoint(0,0,270,180);'
        + 'var r=rectAtOffset(calls[0][1]);var p=rectAtOffset(calls[0][1]-1);window.interface.edges(Math.round(r.left),Math.round(p.left),window.getSelection().toString());');
    assert.strictEqual(calls[0][0], 'setLastPagePosition');
    assert.strictEqual(calls[1][0], 'setCurrentPageStartWord');
    const [, left, before, selection] = calls[2];
    assert.ok(left >= 0 && left < 300 && before < 0, JSON.stringify(calls));
    assert.strictEqual(selection, '');
});

test('getBookmarkListInCurrentPage keeps the bookmarks of the page', () => {
    const calls = run('window.interface.markX(Math.round(document.getElementById("mark").getBoundingClientRect().left));'
        + 'getBookmarkListInCurrentPage("[0,' + MARK + ']",' + 'Math.floor(calls[0][1]/600)+1,600,false,false);');
    assert.deepStrictEqual(calls[1], ['setBookmarkListInCurrentPage', '[' + MARK + ']']);
});
