/*
 * Picks secret key rings by the accept test that subclasses supply. selectKeyRingsFromCollection
 * walks one collection and keeps each ring accepted for the owner. selectKeyRingsFromCollections
 * runs that pass for every collection listed under every owner and files the results under the
 * same owner.
 */
package app.core;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;

import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.pgpainless.util.MultiMap;
import org.pgpainless.util.selection.keyring.KeyRingSelectionStrategy;

public abstract class KeyRingFilterBase<O> implements KeyRingSelectionStrategy<PGPSecretKeyRing, PGPSecretKeyRingCollection, O> {
    @Override
    public Set<PGPSecretKeyRing> selectKeyRingsFromCollection(O owner, @Nonnull PGPSecretKeyRingCollection keyRingCollection) {
        // An empty collection yields an empty set, not null.
        Set<PGPSecretKeyRing> selected = new HashSet<>();
        Iterator<PGPSecretKeyRing> keyRingRIterator = keyRingCollection.getKeyRings();
        while (keyRingRIterator.hasNext()) {
            PGPSecretKeyRing keyRing = keyRingRIterator.next();
            if (accept(owner, keyRing)) {
                selected.add(keyRing);
            }
        }
        return selected;
    }

    @Override
    public MultiMap<O, PGPSecretKeyRing> selectKeyRingsFromCollections(@Nonnull MultiMap<O, PGPSecretKeyRingCollection> ringCollectionMultimap) {
        MultiMap<O, PGPSecretKeyRing> selected = new MultiMap<>();
        for (O owner : ringCollectionMultimap.keySet()) {
            for (PGPSecretKeyRingCollection collection : ringCollectionMultimap.get(owner)) {
                // Each collection is filtered separately with the owner it is listed under, so an
                // owner with two collections gets two passes.
                Set<PGPSecretKeyRing> keyRings = selectKeyRingsFromCollection(owner, collection);
                selected.put(owner, keyRings);
            }
        }
        return selected;
    }
}
