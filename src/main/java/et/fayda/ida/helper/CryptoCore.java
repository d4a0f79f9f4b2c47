package et.fayda.ida.helper;

/**
 * Created as a bean by IdaConfig; no member of it is called yet.
 */
public class CryptoCore {
}
