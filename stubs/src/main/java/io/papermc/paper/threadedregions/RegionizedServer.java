// Stand-in of Folia's server class for the stand-in server: only its presence counts (plug-ins look it
// up by name to tell Folia). It is packed alone into the stubs' "folia" jar, not into the main one;
// that jar on the server's class path is the stand-in server's Folia mode (see README.md).
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
}
