package unnamed;

/**
 * Use get where a missing service is a bug, and lookup where the service is optional.
 */
public interface ServiceRegistry {
    /**
     * The service under the key; an unknown key is a mistake and throws.
     */
    ServiceInterface get(String key);

    /**
     * The service under the key, or null when there is none.
     */
    ServiceInterface lookup(String key);
}
