/** Stand-in for Realm Java (io.realm, runs only on Android devices): only the members this app calls. */
package io.realm;

/**
 * What changed in a collection between two notifications: removed positions (old indices), added
 * positions and positions whose object's fields changed (new indices). When objects kept their
 * place but swapped order, every old position is a deletion and every new one an insertion.
 */
public class OrderedCollectionChangeSet {
    private final int[] deletions;
    private final int[] insertions;
    private final int[] changes;

    OrderedCollectionChangeSet(int[] deletions, int[] insertions, int[] changes) {
        this.deletions = deletions;
        this.insertions = insertions;
        this.changes = changes;
    }

    public int[] getDeletions() {
        return deletions;
    }

    public int[] getInsertions() {
        return insertions;
    }

    public int[] getChanges() {
        return changes;
    }
}
