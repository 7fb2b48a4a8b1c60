/*
 * Contract for setting up a particle's state using a supplied Random.
 */
package jp.garrator.couples.ui.talk.thinkingofyou.initializers;

import java.util.Random;

import jp.garrator.couples.ui.talk.thinkingofyou.Particle;

public interface ParticleInitializer {
	void initParticle(Particle p, Random r);
}
