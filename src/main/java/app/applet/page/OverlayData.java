package app.applet.page;

import neat.cache.BoundMember;

/** A record a page request lays over the play area it binds (Owner.applyOverlay). */
public abstract class OverlayData extends BoundMember {
}
