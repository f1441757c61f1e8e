/*
 * Writes small map files in the XML form explorer.Main produces, loads them with
 * UT2004Map.loadFromXML and checks what findWay returns. Cases are the shortest way over reached
 * neighbours, ways that do not exist, and a truncated or missing file. Points differ only in x, so
 * each hop's length is a difference of x values, and a way is compared by its list of x values.
 */
package explorer;

import static org.junit.jupiter.api.Assertions.*;

import cz.cuni.pogamut.MessageObjects.Triple;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UT2004MapTest {

    @TempDir
    Path dir;

    static String at(String id, double x) {
        return "UnrealID=\"" + id + "\" LocationX=\"" + x + "\" LocationY=\"0.0\" LocationZ=\"0.0\"";
    }

    static String nav(String id, double x, String neighbours) {
        return "\t<NavPoint " + at(id, x) + " >\n" + neighbours + "\t</NavPoint>\n";
    }

    static String edge(String id, double x) {
        return "\t\t<NeighbouringNavPoint " + at(id, x) + " />\n";
    }

    /** As explorer.Main writes it: A-D is one hop, D-C a long one, A-B-E-C the short way. */
    static final String MAP = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
            + "<UT2004Map Level=\"DM-Test\" GameType=\"BotDeathMatch\">\n"
            + nav("A", 0, edge("Ghost", 10) + edge("D", -50) + edge("B", 100)
                    + "\t\t<UnreachableNeighbour " + at("C", 300) + " />\n")
            + nav("D", -50, edge("C", 300))
            + nav("B", 100, "\t\t<NeighbouringNavPoint " + at("E", 200) + " >\n"
                    + "\t\t\t<Jump LocationX=\"150.0\" LocationY=\"0.0\" LocationZ=\"20.0\" />\n"
                    + "\t\t</NeighbouringNavPoint>\n")
            + nav("E", 200, edge("C", 300))
            + nav("C", 300, "");

    UT2004Map load(String xml) throws Exception {
        Path file = dir.resolve("map.xml");
        Files.writeString(file, xml);
        return UT2004Map.loadFromXML(file.toString());
    }

    static List<Double> xs(List<Triple> path) {
        List<Double> xs = new ArrayList<>();
        for (Triple t : path) {
            xs.add(t.x);
        }
        return xs;
    }

    @Test
    void findWayTakesTheShortestWayOverReachedNeighbours() throws Exception {
        UT2004Map map = load(MAP + "</UT2004Map>\n");
        // A-B-E-C costs 100+100+100 = 300, against 50+350 = 400 by way of D, and the way does not
        // take A's UnreachableNeighbour entry to C; the returned way lists only the points after
        // the start.
        assertEquals(List.of(100.0, 200.0, 300.0), xs(map.findWay("A", "C")));
        assertEquals(List.of(300.0), xs(map.findWay("D", "C")));
    }

    @Test
    void findWayStaysShortestWhenAQueuedPointGetsNearer() throws Exception {
        // T is queued at 870 by way of W, then M drops from 980 to 720 by way of E
        UT2004Map map = load("<UT2004Map Level=\"DM-Test\" GameType=\"BotDeathMatch\">\n"
                + nav("S", 360, edge("W", 0) + edge("E", 850))
                + nav("W", 0, edge("M", 620) + edge("F", 970) + edge("T", 510))
                + nav("E", 850, edge("M", 620))
                + nav("M", 620, edge("T", 510))
                + nav("T", 510, "") + "</UT2004Map>\n");
        // From S, W is at 360 and E at 490; W queues M at 980 and T at 870; E lowers M to 720; M
        // then lowers T to 830, so the way is E, M, T.
        assertEquals(List.of(850.0, 620.0, 510.0), xs(map.findWay("S", "T")));
    }

    @Test
    void findWayWithoutAWay() throws Exception {
        UT2004Map map = load(MAP + "</UT2004Map>\n");
        assertNull(map.findWay("C", "A"), "edges lead one way only");
        assertNull(map.findWay("A", "Ghost"), "Ghost has no NavPoint element of its own");
        // From a point to itself the way is an empty list, not null.
        assertEquals(List.of(), map.findWay("B", "B"));
    }

    @Test
    void brokenFileGivesWhatWasRead() throws Exception {
        // The file breaks off partway into an extra NavPoint and never closes its root, yet the
        // points read before the break are kept.
        UT2004Map map = load(MAP + nav("F", 400, "").substring(0, 20));
        assertEquals(List.of(200.0, 300.0), xs(map.findWay("B", "C")));
        // A missing file still gives a map, one in which no way is found.
        assertNull(UT2004Map.loadFromXML(dir.resolve("none.xml").toString()).findWay("A", "C"));
    }
}
