/*
 * Sets the static built flag only when its readObject runs, so a test can tell whether a stream
 * was allowed to construct an instance.
 */
package it.zenvetec.deis.lia.ramp.core;

import java.io.ObjectInputStream;
import java.io.Serializable;

/** A message of a package that ErnGlobalManager does not accept: built only if it lets it through. */
public class Intruder implements Serializable
{
    public static volatile boolean built;

    /**
     * Called by Java serialization while an instance is built. It reads nothing from the stream.
     */
    private void readObject(ObjectInputStream in)
    {
        built = true;
    }
}
