package jsh.academic.tagger;

import gate.Annotation;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.LanguageAnalyser;
import gate.Utils;
import gate.test.GATEPluginTestCase;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the plugin as GATE does, runs the resource over a document whose Token (with root) and
 * Sentence annotations stand in for the pipeline before it, and checks what it marks.
 */
public class ComplexConjExtractorTest extends GATEPluginTestCase {

    /** Tokens split on spaces; each gets its lowercased word as root when withRoots is set. */
    private static List<String> run(String text, boolean withRoots) throws Exception {
        Document doc = Factory.newDocument(text);
        int start = 0;
        for (String word : text.split(" ")) {
            FeatureMap fm = Factory.newFeatureMap();
            fm.put("string", word);
            if (withRoots)
                fm.put("root", word.toLowerCase());
            doc.getAnnotations().add((long) start, (long) (start + word.length()), "Token", fm);
            start += word.length() + 1;
        }
        doc.getAnnotations().add(0L, (long) text.length(), "Sentence", Factory.newFeatureMap());

        LanguageAnalyser pr = (LanguageAnalyser) Factory.createResource(
            "jsh.academic.tagger.ComplexConjExtractor");
        pr.setDocument(doc);
        pr.execute();

        List<String> found = new ArrayList<String>();
        for (Annotation a : Utils.inDocumentOrder(doc.getAnnotations().get("Complex conjunctions")))
            found.add(a.getStartNode().getOffset() + " " + Utils.stringFor(doc, a) + " "
                + a.getFeatures().get("is_part_of"));
        Factory.deleteResource(pr);
        Factory.deleteResource(doc);
        return found;
    }

    public void testAsAsPairSkipsSuchAs() throws Exception {
        // 0  3  6  9    14 17     24   29 32     39 42
        // He is as fond of fruits such as apples as Ann
        List<String> found = run("He is as fond of fruits such as apples as Ann", true);
        assertEquals("[6 as as ... as, 39 as as ... as]", found.toString());
    }

    public void testBothAndPairSkipsBothOf() throws Exception {
        // 0    5  8    13   18   23  27  31
        // Both of them like both tea and cake
        List<String> found = run("Both of them like both tea and cake", true);
        assertEquals("[18 both both ... and, 27 and both ... and]", found.toString());
    }

    public void testTokensWithoutRootAddNothing() throws Exception {
        assertTrue(run("He is as tall as his brother", false).isEmpty());
    }
}
