// Stand-in for the maker's description of a mod, handed to the update checker.
package codx.codxlib.api;

public record ModInfo(String modId, String projectId, String version, String logPrefix) {
}
