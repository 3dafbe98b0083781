package unnamed;

/**
 * Marks the table screen and the table logic, the two parts that GameApp feeds with what arrives
 * from the server. GameApp calls them through their own classes.
 */
public interface NetworkListener {
}
