var docTags = [];
function initDocTags() {
    docTags = document.querySelectorAll('body,p,div,span,li,a,td,th,pre,blockquote,h1,h2,h3,h4,h5,h6,section,article,header,footer');
}
function updatePreference(cssProp, value) {
    for (var i = 0; i < docTags.length; i++) {
        docTags[i].style.setProperty(cssProp, value, 'important');
    }
}
