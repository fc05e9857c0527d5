/*
 * Read-along of a chapter's media overlay, put into the chapters that have one by the reflowable
 * reader. window.interface.onready() gives the chapter's pars in order ({srcId, src, start, end,
 * ...}); the reader plays each clip that mediaPath names and calls highLightNext at its end.
 * scrollX is the page's left edge in CSS px; a page is window.innerWidth wide.
 */

var overlayActive = '-epub-media-overlay-active';
var overlayPars = JSON.parse(window.interface.onready());
var overlayIndex = -1;

window.interface.setPlayVisible(overlayPars.length > 0);

/* The x of a par's text element from the left edge of the content, or null without one. */
function overlayX(par) {
    var element = document.getElementById(par.srcId);
    return element ? element.getBoundingClientRect().left + window.scrollX : null;
}

/*
 * Marks the par at index and has its clip played, or turns the page when the par lies on a later
 * one (the reader calls PlayAudio again there); past the last par the chapter is completed.
 */
function overlayPlay(index, scrollX) {
    var marked = document.querySelectorAll('.' + overlayActive);
    for (var i = 0; i < marked.length; i++) {
        marked[i].classList.remove(overlayActive);
    }
    overlayIndex = index;
    if (index >= overlayPars.length) {
        window.interface.chapterCompleted();
        return;
    }
    var par = overlayPars[index];
    var element = document.getElementById(par.srcId);
    if (element) {
        element.classList.add(overlayActive);
    }
    var x = overlayX(par);
    if (x != null && x >= scrollX + window.innerWidth) {
        window.interface.goToNext();
        return;
    }
    window.interface.mediaPath(par.src, par.start, par.end);
}

/* Starts with the first par whose text is on the page at scrollX, or after it. */
function PlayAudio(scrollX) {
    overlayPars = JSON.parse(window.interface.onready());
    var index = 0;
    while (index < overlayPars.length) {
        var x = overlayX(overlayPars[index]);
        if (x != null && x >= scrollX) {
            break;
        }
        index++;
    }
    overlayPlay(index, scrollX);
}

function highLightNext(scrollX) {
    overlayPlay(overlayIndex + 1, scrollX);
}
