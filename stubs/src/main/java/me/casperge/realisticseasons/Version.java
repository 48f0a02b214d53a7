// Stand-in for RealisticSeasons (me.casperge.realisticseasons): only the members this plug-in calls (the class itself, looked up by name).
package me.casperge.realisticseasons;

public final class Version {
    private Version() {
    }
}
