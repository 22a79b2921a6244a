package unnamed;

/**
 * A service of the network subsystem, as the facade hands it out.
 */
public interface ServiceInterface {
}
