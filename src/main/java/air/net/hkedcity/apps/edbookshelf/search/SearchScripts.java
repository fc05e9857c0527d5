package air.net.hkedcity.apps.edbookshelf.search;

/**
 * Page scripts that mark the search keyword in the reader page. Each returns statements that the
 * reader wraps in a javascript: URL, so they hold no line comments and no bare percent sign.
 */
public class SearchScripts {
    private static final String MARK_CLASS = "search-keyword-mark";

    /**
     * Wraps every case-insensitive occurrence of the keyword in the body in a marked span; the
     * text itself is unchanged, so character offsets stay the same.
     */
    public static String highlightScript(String keyword) {
        return clearScript() + "var k='" + escape(keyword == null ? "" : keyword) + "'.toLowerCase();if(k.length>0){"
                + "var w=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false);var nodes=[];"
                + "while(w.nextNode()){nodes.push(w.currentNode);}"
                + "for(var i=0;i<nodes.length;i++){var n=nodes[i];var p=n.nodeValue.toLowerCase().indexOf(k);"
                + "while(p>=0){var hit=n.splitText(p);n=hit.splitText(k.length);var m=document.createElement('span');"
                + "m.className='" + MARK_CLASS + "';m.style.backgroundColor='#ffa500';"
                + "hit.parentNode.replaceChild(m,hit);m.appendChild(hit);p=n.nodeValue.toLowerCase().indexOf(k);}}}";
    }

    /**
     * Unwraps the marks of an earlier highlightScript; does nothing on a page without marks.
     */
    public static String clearScript() {
        return "var s=document.querySelectorAll('span." + MARK_CLASS + "');for(var j=0;j<s.length;j++){var sp=s[j].parentNode;"
                + "while(s[j].firstChild){sp.insertBefore(s[j].firstChild,s[j]);}sp.removeChild(s[j]);sp.normalize();}";
    }

    // Every character but letters and digits becomes a \\uXXXX escape: safe inside the quoted
    // string and in the URL, where "%" would otherwise be decoded.
    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }
}
