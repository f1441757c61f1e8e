/*
 * Runs the explorer bot for one iteration from a fixed starting point and checks that it stops by
 * itself. The level's XML file must hold that one explored point, its reached neighbours, and a
 * jump only toward the ledge that needs one. A file of the same name already in the working
 * directory is moved aside first and put back afterwards, and the static iteration count is
 * restored.
 */
package explorer;

import static org.junit.jupiter.api.Assertions.*;

import cz.cuni.pogamut.exceptions.PogamutException;
import cz.cuni.pogamut.server.Launch;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class MainTest {

    /** Starts the exploration at PathNode14, beside the low ledge that only a jump gets up to. */
    public static class FromPathNode14 extends Main {
        @Override
        protected void postPrepareAgent() throws PogamutException {
            super.postPrepareAgent();
            // Consumes the iterator up to and including PathNode13, so the point it yields next is
            // explored first; the test expects that point to be PathNode14.
            while (!allNPIterator.next().UnrealID.equals("DM-Flux2.PathNode13")) {
            }
        }
    }

    @Test
    void writesTheExploredPointWithItsReachedNeighboursAndJumpsAndStopsByItself() throws Exception {
        Path xml = Paths.get("DM-Flux2.xml"); // the level's name, in the working directory
        // The bot writes a file with this name, so an existing one is kept in a temporary file
        // until the finally moves it back.
        Path kept = Files.exists(xml) ? Files.move(xml, Files.createTempFile("DM-Flux2", ".xml"),
                StandardCopyOption.REPLACE_EXISTING) : null;
        int iterations = Main.NUMBER_OF_ITERATIONS;
        // The field is static, so the finally puts the old value back for the tests that run
        // later.
        Main.NUMBER_OF_ITERATIONS = 1;
        try {
            long start = System.currentTimeMillis();
            String log = Launch.run(FromPathNode14.class, 60).log;
            // The launch allows 60 s, so finishing in under 45 s shows that the bot ended its run
            // on its own.
            assertTrue(System.currentTimeMillis() - start < 45000, "did not stop by itself:\n" + log);
            assertTrue(log.contains("Nothing to do..."), log);

            String text = Files.readString(xml);
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile())
                    .getDocumentElement(); // the root element is closed, or this throws
            assertEquals("UT2004Map", root.getTagName());
            assertEquals("DM-Flux2", root.getAttribute("Level"), text);
            NodeList points = root.getElementsByTagName("NavPoint");
            assertEquals(1, points.getLength(), text);
            Element point = (Element) points.item(0);
            assertEquals("DM-Flux2.PathNode14", point.getAttribute("UnrealID"), text);
            assertEquals("1500.0", point.getAttribute("LocationY"), text);

            Set<String> reached = new TreeSet<>();
            NodeList neighbours = point.getElementsByTagName("NeighbouringNavPoint");
            for (int i = 0; i < neighbours.getLength(); i++) {
                Element n = (Element) neighbours.item(i);
                reached.add(n.getAttribute("UnrealID"));
                int jumps = n.getElementsByTagName("Jump").getLength();
                if (n.getAttribute("UnrealID").equals("DM-Flux2.PathNode46")) {
                    assertTrue(jumps > 0, "up to the ledge without a jump:\n" + text);
                } else {
                    assertEquals(0, jumps, text);
                }
            }
            // The reached neighbours include the explored point itself.
            assertEquals(new TreeSet<>(List.of("DM-Flux2.PathNode8", "DM-Flux2.PathNode9", "DM-Flux2.PathNode13",
                    "DM-Flux2.PathNode14", "DM-Flux2.PathNode18", "DM-Flux2.PathNode46")), reached, text);
            assertEquals(0, point.getElementsByTagName("UnreachableNeighbour").getLength(), text);
        } finally {
            Main.NUMBER_OF_ITERATIONS = iterations;
            Files.deleteIfExists(xml);
            if (kept != null) {
                Files.move(kept, xml);
            }
        }
    }
}
