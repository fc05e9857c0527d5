package air.net.hkedcity.apps.edbookshelf.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Results of the running search. resultMap is what SearchAdapter shows, keyed 0..n-1; it is its own
 * map, filled from a copy of TextHighlightActivity's results after each chapter.
 */
public class SearchState {
    public static Map<Integer, SearchResult> resultMap = new TreeMap<>();
    public List<String> resultTexts = new ArrayList<>();
    public List<Integer> resultPositions = new ArrayList<>();
    public List<Integer> resultChapters = new ArrayList<>();
}
