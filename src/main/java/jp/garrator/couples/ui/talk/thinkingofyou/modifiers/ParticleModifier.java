/*
 * Contract for changing a particle given a millisecond time value.
 */
package jp.garrator.couples.ui.talk.thinkingofyou.modifiers;

import jp.garrator.couples.ui.talk.thinkingofyou.Particle;

public interface ParticleModifier {
	void apply(Particle particle, long deltaTimeMs);
}
