package chemaxon.descriptors;

/** Stand-in for the library's reaction fingerprint parameters: those of the chemical fingerprint of each side. */
public class RFParameters extends CFParameters {
}
