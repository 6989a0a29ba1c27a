// Stand-in for Minecraft's CollisionContext: shapes here do not depend on who asks.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() {
        return EMPTY;
    }
}
