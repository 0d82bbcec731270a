package com.garmera.wind;

import net.minecraft.client.model.Model;
import net.minecraft.util.Unit;

/**
 * A hanging-sign board model turned about its hinge: it shares the board's parts and render type,
 * and after the board's own pose is set up it sets the root, which hangs level from the hinge at
 * rest, to the swing angle about the board's horizontal axis. Set, not added, so posing it again
 * gives the same turn.
 */
public final class SignSwingModel extends Model.Simple {
    private final float angle;

    private SignSwingModel(Model.Simple board, float angle) {
        super(board.root(), board::renderType);
        this.angle = angle;
    }

    /** The board turned by {@code angle} radians about its hinge. */
    public static Model.Simple of(Model.Simple board, float angle) {
        return new SignSwingModel(board, angle);
    }

    @Override
    public void setupAnim(Unit state) {
        super.setupAnim(state);
        this.root().xRot = this.angle;
    }
}
