package branobex.connector;

/**
 * Receives the output of a host command page by page as the screen scraper reads it, and is told
 * when the command has completed.
 */
public interface HAPageListener {

    /** One page of the command's output, the prompts removed. */
    void nextPage(String page);

    /** The ready prompt was seen: no more pages follow. */
    void complete();
}
