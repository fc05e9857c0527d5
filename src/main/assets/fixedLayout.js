// Page functions of the fixed-layout reader (DoublePageFragment). window.interface is the
// fragment's JavaScript bridge of this page.

var activeClass = '-epub-media-overlay-active';

// Scales the page (its viewport meta: width=..,height=..) to fit a view of viewW x viewH device
// pixels. mode 1: one page, centred; mode 2: a side of a spread, side 1 (left) against the spine on
// its right, side 2 (right) against the spine on its left.
function setViewPort(viewW, viewH, mode, side, density) {
    var meta = document.querySelector('meta[name=viewport]');
    if (!meta || !document.body) {
        return;
    }
    var content = meta.getAttribute('content');
    var width = parseFloat((content.match(/width\s*=\s*([\d.]+)/) || [])[1]);
    var height = parseFloat((content.match(/height\s*=\s*([\d.]+)/) || [])[1]);
    if (!width || !height) {
        return;
    }
    meta.setAttribute('content', 'width=device-width, initial-scale=1, maximum-scale=4');
    var viewWidth = viewW / density;
    var viewHeight = viewH / density;
    var scale = Math.min(viewWidth / width, viewHeight / height);
    var left = 0;
    if (mode == 1) {
        left = (viewWidth - width * scale) / 2;
    } else if (side == 1) {
        left = viewWidth - width * scale;
    }
    var style = document.body.style;
    style.width = width + 'px';
    style.height = height + 'px';
    style.margin = '0';
    style.transformOrigin = '0 0';
    style.transform = 'translate(' + left + 'px,0) scale(' + scale + ')';
}

function removeAllHighlight() {
    var marked = document.querySelectorAll('.' + activeClass);
    for (var i = 0; i < marked.length; i++) {
        marked[i].classList.remove(activeClass);
        marked[i].style.backgroundColor = '';
    }
}

// Marks the element being read aloud (the fragment of the SMIL text src).
function srcHighlightFL(id) {
    removeAllHighlight();
    var el = document.getElementById(id);
    if (el) {
        el.classList.add(activeClass);
        el.style.backgroundColor = '#f2e265';
    }
}

// Reads the page's media overlay aloud, clip by clip, then tells the bridge that it has finished.
function PlayAudio() {
    var clips = JSON.parse(window.interface.onready());
    if (clips.length == 0 || window.interface.isOverlayPlaying()) {
        window.interface.chapterCompleted();
        return;
    }
    var audio = new Audio();
    var index = -1;
    function next() {
        index++;
        if (index >= clips.length) {
            audio.pause();
            removeAllHighlight();
            window.interface.chapterCompleted();
            return;
        }
        var clip = clips[index];
        window.interface.mediaPath(clip.srcId, clip.start, clip.end);
        srcHighlightFL(clip.srcId);
        var src = 'file://' + clip.src;
        if (audio.getAttribute('src') != src) {
            audio.setAttribute('src', src);
        }
        audio.currentTime = parseFloat(clip.start);
        audio.play();
    }
    audio.addEventListener('timeupdate', function () {
        if (index < clips.length && audio.currentTime >= parseFloat(clips[index].end)) {
            next();
        }
    });
    audio.addEventListener('ended', function () {
        index = clips.length - 1;
        next();
    });
    next();
}

// A page with a media overlay shows the play button.
document.addEventListener('DOMContentLoaded', function () {
    if (window.interface && window.interface.onready && JSON.parse(window.interface.onready()).length > 0) {
        window.interface.setPlayVisible(true);
    }
});
