// Stand-in for Citizens (net.citizensnpcs): only the members this plug-in calls.
package net.citizensnpcs.api.trait;

/** A trait class and the name it is registered under; two infos for the same class are equal. */
public final class TraitInfo {
    private final Class<? extends Trait> trait;
    private String name;
    private boolean stats;

    private TraitInfo(Class<? extends Trait> trait) {
        this.trait = trait;
    }

    public static TraitInfo create(Class<? extends Trait> trait) {
        return new TraitInfo(trait);
    }

    public TraitInfo withName(String name) {
        this.name = name.toLowerCase();
        return this;
    }

    /** Marks the trait as counted in Citizens' usage statistics (which the stand-in never sends). */
    public TraitInfo optInToStats() {
        this.stats = true;
        return this;
    }

    /** The name given with withName, else the class's @TraitName. */
    public String getTraitName() {
        if (name == null && trait.isAnnotationPresent(TraitName.class)) {
            name = trait.getAnnotation(TraitName.class).value().toLowerCase();
        }
        return name;
    }

    public Class<? extends Trait> getTraitClass() {
        return trait;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TraitInfo other && other.trait == trait;
    }

    @Override
    public int hashCode() {
        return trait.hashCode();
    }

    @Override
    public String toString() {
        return getTraitName() + " (" + trait.getName() + (stats ? ", stats" : "") + ")";
    }
}
