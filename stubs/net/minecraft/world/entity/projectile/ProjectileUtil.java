// Stand-in for the game's ProjectileUtil, for the host stand-in in stubs/: not the game.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
    /**
     * getEntityHitResult: of the entities in the shooter's level inside the box, not the shooter
     * and passing the filter, the nearest whose box the segment crosses within maxDistSq.
     */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistSq) {
        EntityHitResult nearest = null;
        double nearestDistSq = maxDistSq;
        for (Entity entity : shooter.m_9236_().entities) {
            if (entity == shooter || !filter.test(entity) || !entity.m_20191_().intersects(box)) {
                continue;
            }
            // Unlike the game, boxes here are not grown by a pick radius, and a start inside a box
            // is not counted as distance 0.
            Optional<Vec3> hit = entity.m_20191_().clip(start, end);
            if (hit.isPresent()) {
                Vec3 offset = hit.get().m_82520_(-start.f_82479_, -start.f_82480_, -start.f_82481_);
                double distSq = offset.m_82526_(offset);
                if (distSq < nearestDistSq) {
                    nearest = new EntityHitResult(entity, hit.get());
                    nearestDistSq = distSq;
                }
            }
        }
        return nearest;
    }
}
