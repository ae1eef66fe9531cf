// Stand-in for Tensura's io.github.manasmods.tensura.storage.ep.IExistence: an entity's current Aura and Magicule and its EP ownership.
package io.github.manasmods.tensura.storage.ep;

import java.util.UUID;

public interface IExistence {
    double getAura();

    void setAura(double aura);

    double getMagicule();

    void setMagicule(double magicule);

    void setPermanentOwner(UUID owner);

    UUID getPermanentOwner();

    boolean isSkippingEPDrop();

    void setSkippingEPDrop(boolean skipping);

    void markDirty();
}
