package unnamed;

/**
 * Parses one element of a scene, found by its tag name.
 */
public interface ElementParser<P, R> {
    /**
     * Builds the result from the element that the given parser is reading.
     */
    R parse(P parser);
}
