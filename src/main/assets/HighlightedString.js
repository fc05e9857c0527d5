/*
 * Injected by DoublePageFragment after android_selection.js into the pages of a spread. The
 * highlight functions of the fixed-layout pages are the reflowable reader's (NewHighlight.js),
 * which those pages already hold or get through android_selection.js, so nothing differs here.
 */
