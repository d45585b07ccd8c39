/*
 * Marks correlative conjunction pairs ("as ... as" and "both ... and") in a GATE document by
 * reading the "root" feature of Token annotations inside each Sentence annotation. execute walks
 * the sentences in order, builds a token list sorted by offset with AnnotationComparator, and for
 * each opening word scans forward for its partner. Each pair found becomes two annotations of type
 * "Complex conjunctions" in the default annotation set, each with an is_part_of feature naming the
 * pattern. The per-token match state is kept in fields that are reset at the start of every token.
 */
package jsh.academic.tagger;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Factory;
import gate.FeatureMap;
import gate.Node;
import gate.ProcessingResource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.metadata.CreoleResource;
import gate.util.InvalidOffsetException;
import gate.util.Out;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@CreoleResource(name = "ComplexConjExtractor", comment="Extracts")
public class ComplexConjExtractor extends AbstractLanguageAnalyser
                         implements ProcessingResource {
    boolean DEBUG_MODE = false;

    AnnotationSet inputAnnSet;
    AnnotationSet outputAnnSet;

    Iterator<Annotation> sentenceIterator;
    Iterator<Annotation> tokenIterator;

    /**
     * found1 means the current token can open a pair and found2 means a partner was found; both
     * are cleared for each token, so they never carry over between tokens.
     */
    boolean found1 = false;
    boolean found2 = false;

    String matchingFeatureName1;
    String matchingFeatureName2;

    Node found1AnnoStart;
    Node found1AnnoEnd;
    Node found2AnnoStart;
    Node found2AnnoEnd;

    int currentTokenIndex;
    int currentOffset;
    /**
     * Distance from the opening token to the partner candidate. It starts at 1 because
     * currentOffset is always set to 0 before use.
     */
    int secondSplitOffset;

    Annotation split2Start;

    /**
     * Index 0 is used for "as" pairs and index 1 for "both" pairs.
     */
    String[] fullString = {"as ... as", "both ... and"};
    String curFS;
    boolean isAs = false;
    boolean noWrongContext = true;

    String wordlistTag = "Complex conjunctions";

    /**
     * Drains the iterator into a new list, so the iterator is used up afterwards; an empty
     * iterator gives an empty list.
     */
    public static <T> List<T> copyIterator(Iterator<T> iter) {
    List<T> copy = new ArrayList<T>();
    while (iter.hasNext())
        copy.add(iter.next());
        return copy;
    }

    @Override
        public void execute()
        {
            try{
            inputAnnSet = getDocument().getAnnotations();

            sentenceIterator = inputAnnSet.get("Sentence").iterator();
            matchingFeatureName1 = "root";

            while(sentenceIterator.hasNext()){
                Annotation sentenceAnnotation = sentenceIterator.next();
                if(DEBUG_MODE)
                    Out.pr("Entered sentence iteration\n");

                // The Token query spans the whole sentence's offsets, and the sort puts the tokens
                // into text order, since the returned set has no guaranteed order.
                tokenIterator = inputAnnSet.get("Token", sentenceAnnotation.getStartNode().getOffset(), sentenceAnnotation.getEndNode().getOffset()).iterator();
                List<Annotation> tmpTokens = copyIterator(tokenIterator);
                Collections.sort(tmpTokens, new AnnotationComparator());
                if(DEBUG_MODE)
                    for(Annotation a: tmpTokens)
                        Out.pr(a.getFeatures().get("string") + " " + a.getFeatures().get("root")+"\n");

                tokenIterator = inputAnnSet.get("Token", sentenceAnnotation.getStartNode().getOffset(), sentenceAnnotation.getEndNode().getOffset()).iterator();
                // A second list is built and sorted the same way; the loop walks curAnn while
                // neighbour lookups index into tmpTokens, which only works because both lists hold
                // the same tokens in the same order.
                List<Annotation> curAnn = copyIterator(tokenIterator);
                Collections.sort(curAnn, new AnnotationComparator());

                currentTokenIndex = -1;

                for (Annotation currentAnno:curAnn){
                    if(DEBUG_MODE)
                        Out.pr("Entered token iteration\n");
                    currentTokenIndex++;
                    found1 = false;
                    found2 = false;
                    try{
                        // A token without a "root" feature makes trim throw; the catch below
                        // prints a message and skips that token.
                        String word = (String)currentAnno.getFeatures().get(matchingFeatureName1);
                        word = word.trim().toLowerCase();
                        if (DEBUG_MODE)
                            Out.pr(word+"\n");
                        currentOffset = 0;
                        noWrongContext = true;
                        // The assignment records which pattern is being tried; isAs stays false
                        // for "both" and for every other word.
                        if(isAs = word.equals("as")) {
                            if(DEBUG_MODE)
                                Out.pr(word + " " + isAs);
                            // "such as" does not start an "as ... as" pair
                            if(currentTokenIndex >0 ){
                                // For "such as", noWrongContext becomes false, so this "as" opens
                                // no pair.
                                String prevToken = tmpTokens.get(currentTokenIndex-1).getFeatures().get("root").toString();
                                if (prevToken.equals("such")){
                                    found1 = false;
                                    noWrongContext = false;
                                }
                            }
                            if(noWrongContext && currentTokenIndex == tmpTokens.size()){
                                found1 = false;
                            }
                            else if(noWrongContext){
                                found1 = true;
                                found1AnnoStart = currentAnno.getStartNode();
                                found1AnnoEnd = currentAnno.getEndNode();
                                secondSplitOffset = currentOffset+1;
                                if(DEBUG_MODE)
                                    Out.pr("AS found \n");
                            }
                        }
                        else if(word.equals("both")){
                            // "both of" does not start a "both ... and" pair
                            if (currentTokenIndex + 1 < tmpTokens.size()){
                                String nextToken = tmpTokens.get(currentTokenIndex+1).getFeatures().get("root").toString();
                                if (nextToken.equals("of")  ){
                                    found1 = false;
                                    noWrongContext = false;
                                }
                            }
                            if(noWrongContext && currentTokenIndex == tmpTokens.size()){
                                found1 = false;
                            }
                            else if(noWrongContext){
                                found1 = true;
                                found1AnnoStart = currentAnno.getStartNode();
                                found1AnnoEnd = currentAnno.getEndNode();
                                secondSplitOffset = currentOffset+1;
                                if(DEBUG_MODE)
                                    Out.pr("BOTH found \n");
                            }

                        }

                        if(found1){
                            found2 = false;
                            // Example "as tall as" at indices 0 to 2: the search starts at index 1
                            // ("tall"), which does not match, moves on to index 2 ("as"), checks
                            // that index 1 is not "such", and matches. If nothing matches before
                            // the end of the sentence, found2 stays false.
                            while(currentTokenIndex+secondSplitOffset < tmpTokens.size()){
                                split2Start = tmpTokens.get(currentTokenIndex+secondSplitOffset);
                                // Unlike the opening word, the candidate's root is compared as
                                // stored, without trimming or lowercasing.
                                String tmpStr = (String)split2Start.getFeatures().get(matchingFeatureName1);
                                if(isAs){
                                    if(tmpStr.equals("as")){
                                        String prevToken = tmpTokens.get(currentTokenIndex+secondSplitOffset-1).getFeatures().get("root").toString();
                                        if (prevToken.equals("such")  ){
                                            found2 = false;
                                            // A "such as" candidate is skipped and the search goes
                                            // on past it, so a later "as" can still close the
                                            // pair.
                                            secondSplitOffset++;
                                            continue;
                                        }
                                        found2 = true;
                                        found2AnnoStart = split2Start.getStartNode();
                                        found2AnnoEnd = split2Start.getEndNode();
                                        if(DEBUG_MODE)
                                            Out.pr("Ngram match found \n");
                                        break;
                                    }
                                }
                                else{
                                    if(tmpStr.equals("and")){
                                        found2 = true;
                                        found2AnnoStart = split2Start.getStartNode();
                                        found2AnnoEnd = split2Start.getEndNode();
                                        if(DEBUG_MODE)
                                            Out.pr("Ngram match found \n");
                                        break;
                                    }

                                }
                                // Only reached when the candidate did not match; a match leaves
                                // the loop with break.
                                secondSplitOffset++;
                            }
                        }
                        else{
                            found2 = false;
                        }
                    }
                    catch(Exception ne){
                        // Any exception while matching ends up here, including a missing root
                        // feature on a neighbour token; the token is skipped and the loop moves on
                        // to the next token.
                        Out.pr("OpenNLP Tokenizer, Sentence Splitter, POS Tagger and GATE Morphological analyser need to be run first");
                    }
                    if (found2){

                        if(DEBUG_MODE)
                            Out.pr("Entered annotation adding\n");
                        try{
                            if(isAs)
                                curFS = fullString[0];
                            else
                                curFS = fullString[1];
                            FeatureMap fm = Factory.newFeatureMap();
                            fm.put("is_part_of", curFS);
                            // Both halves are written to the same default set that tokens are read
                            // from, using the offsets of the stored start and end nodes, with
                            // separate feature maps.
                            getDocument().getAnnotations().add(found1AnnoStart.getOffset(), found1AnnoEnd.getOffset(), wordlistTag, fm);

                            fm = Factory.newFeatureMap();
                            fm.put("is_part_of", curFS);
                            getDocument().getAnnotations().add(found2AnnoStart.getOffset(), found2AnnoEnd.getOffset(), wordlistTag, fm);

                        } catch(InvalidOffsetException ioe) {
                            // The wrapped exception is not caught per token; the outer catch
                            // receives it, so the remaining sentences are not processed.
                            throw new ExecutionException(ioe);
                        }
                    }


                }
            }
            }
            catch (Exception er){
                // Errors are only printed, so execute returns normally even when annotating stops
                // part-way.
                er.printStackTrace();
            }
        }

    /**
     * Orders annotations by start offset, breaking ties by end offset. Example: spans (5,9) and
     * (5,7) sort as (5,7) then (5,9). Spans with identical offsets compare as equal.
     */
    private static class AnnotationComparator implements Comparator<Annotation>
    {
        public int compare(Annotation lhs, Annotation rhs) {
            long lhsStart = lhs.getStartNode().getOffset();
            long rhsStart = rhs.getStartNode().getOffset();

            int res = 0;
            if(lhsStart < rhsStart) {
            res = -1;
            }
            else if(lhsStart > rhsStart) {
            res = 1;
            }
            else {
            long lhsEnd = lhs.getEndNode().getOffset();
            long rhsEnd = rhs.getEndNode().getOffset();

            if(lhsEnd < rhsEnd) {
                res = -1;
            }
            else if(lhsEnd > rhsEnd) {
                res = 1;
            }
            }
            return res;
        }
        }
}
