// Stand-in for RealisticSeasons (me.casperge.realisticseasons): only the members this plug-in calls.
package me.casperge.realisticseasons.season;

public enum Season {
    WINTER, SPRING, SUMMER, FALL
}
