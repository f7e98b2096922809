/*
 * Pools particles in parallel arrays indexed by slot; spawn fills free slots (lifetime at or below
 * 0), update moves live slots by elapsed milliseconds according to motionType, and render draws
 * them according to renderType, with posX/posY shifted right 16 to give pixels. The static
 * sineTable must be filled before spawning with motionType 6 or updating motionType 0, and
 * particleImgs before any image-drawing render type. Renderer 11 combined with motion 0 changes
 * Game's static reward fields as particles expire.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed pool of particles; a slot is live while its lifetime, counted down by elapsed
 * ms, is above 0.
 */
public final class ParticleSystem {
		// the third argument is not used
		public ParticleSystem(final int renderType, final int motionType, final int reserved, final int maxParticles) {
			// Every array starts zeroed, so every lifetime is 0 and each slot begins free.
			this.renderType = renderType;
			this.motionType = motionType;
			this.maxParticles = maxParticles;
			posX = new int[maxParticles];
			posY = new int[maxParticles];
			velocityX = new int[maxParticles];
			velocityY = new int[maxParticles];
			type = new int[maxParticles];
			lifetime = new int[maxParticles];
			startFrame = new int[maxParticles];
		}

		// positions, offsets and speeds are scaled by 16 before being stored
		public final void spawn(final int amount, final int spawnX, final int spawnY, final int positionVariantX, final int positionVariantY, final int baseSpeedX, final int baseSpeedY, final int speedVariantX, final int speedVariantY, final int baseLifetime, final int lifetimeVariant, final int baseType, final int typeVariant) {
			isActive = true;
			// j holds the slot after the last one filled, so each new particle's search resumes
			// there; once no free slot remains, the rest of amount is dropped, e.g. amount 3 with
			// 2 free slots fills both and skips the third.
			for (int i = 0, j = 0; i < amount; ++i) {
				for (int k = j; k < maxParticles; ++k) {
					if (lifetime[k] <= 0) {
						j = k + 1;
						// OR-ing 1 makes the divisor odd and so never 0, and Java's % keeps the
						// dividend's sign: positionVariantX 2 gives divisor 33 and an offset in
						// -32..32, and variant 0 gives offset 0.
						posX[k] = spawnX * 16 + (rand.nextInt() % (positionVariantX * 16 | 1));
						posY[k] = spawnY * 16 + (rand.nextInt() % (positionVariantY * 16 | 1));
						if (motionType == 6) {
							// The angle indexes 256 entries, and the vertical component reads the
							// entry 64 ahead, a quarter of the table, wrapped by & 255.
							final int angle = rand.nextInt() & 255;
							final int speed = baseSpeedX * 16 + (rand.nextInt() % (speedVariantX * 16 | 1));
							velocityX[k] = sineTable[angle] * speed;
							velocityY[k] = sineTable[(angle + 64) & 255] * speed;
						} else {
							velocityX[k] = baseSpeedX * 16 + (rand.nextInt() % (speedVariantX * 16 | 1));
							velocityY[k] = baseSpeedY * 16 + (rand.nextInt() % (speedVariantY * 16 | 1));
						}
						lifetime[k] = baseLifetime + (rand.nextInt() % (lifetimeVariant | 1));
						// Masking to 24 bits makes the dividend non-negative, so the result stays
						// in baseType..baseType+typeVariant-1; baseType 256 with variant 3 gives
						// 256..258, which renderer 8 offsets back down by 256.
						type[k] = baseType + ((typeVariant == 0) ? 0 : (((rand.nextInt() & 0xFFFFFF) % typeVariant)));
						startFrame[k] = (rand.nextInt() & 0xFFFF) % 3;
						// Forcing k to the end stops the slot search after one slot is filled.
						k = maxParticles;
					}
				}
			}
		}

		/**
		 * Unknown motion types leave every slot unchanged.
		 */
		public final void update(final long td) {
			if (!isActive) {
				return;
			}
			switch (motionType) {
				case 0: {
					for (int i = 0; i < maxParticles; ++i) {
						if (lifetime[i] > 0) {
							isActive = true;
							// velocityX[i] * td is promoted to long, so the product cannot
							// overflow before the division by 80.
							posX[i] += (int) (velocityX[i] * td / 80);
							posY[i] += (int) (velocityY[i] * td / 80);
							lifetime[i] -= (int) td;
							// expired reward particles apply their reward
							if (lifetime[i] <= 0 && renderType == 11) {
								if (type[i] == 0) {
									Game.grantReward(5);
								} else if (type[i] == 1) {
									// rewardLevel is capped at 3; type 2 jumps straight to the
									// cap.
									if (Game.rewardLevel < 3) {
										++Game.rewardLevel;
									}
								} else if (type[i] == 2) {
									Game.rewardLevel = 3;
								} else if (type[i] == 3) {
									Game.hadBagReward = true;
									Game.bagRewardEnd = Game.now + 10000L;
								} else if (type[i] == 4) {
									++Game.coins;
								}
							}
							// Vertical velocity falls by 200 per elapsed ms, while horizontal
							// velocity is replaced rather than accumulated, taking a table entry
							// times td times 8 whose index advances with frameCounter / 4 and is
							// offset per slot by i * 2683, so slots sway out of step.
							velocityY[i] -= (int) (td * 200);
							velocityX[i] = (int) (td * sineTable[(int) ((Game.frameCounter >> 2) + i * 2683) & 255] << 3);
						}
					}
					break;
				}
				case 4: {
					for (int i = 0; i < maxParticles; ++i) {
						if (lifetime[i] > 0) {
							isActive = true;
							posX[i] += (int) (velocityX[i] * td / 80);
							posY[i] += (int) (velocityY[i] * td / 80);
							lifetime[i] -= (int) td;
							// type acts as a per-ms vertical acceleration, and the horizontal
							// velocity shrinks by td/300, e.g. td 30 keeps 90%.
							velocityY[i] += type[i] * td;
							velocityX[i] = (int) (velocityX[i] * (300 - td) / 300);
						}
					}
					break;
				}
				case 5: {
					for (int i = 0; i < maxParticles; ++i) {
						if (lifetime[i] > 0) {
							isActive = true;
							posX[i] += (int) (velocityX[i] * td / 80);
							posY[i] += (int) (velocityY[i] * td / 80);
							lifetime[i] -= (int) td;
							velocityY[i] += type[i] * td;
							// Weighted mean of v and v/4 with weights 500 and td: with td 500 it
							// gives (500v + 125v) / 1000, i.e. 0.625v.
							velocityX[i] = (int) ((velocityX[i] * 500 + (velocityX[i] / 4) * td) / (500 + td));
						}
					}
					break;
				}
				case 6: {
					for (int i = 0; i < maxParticles; ++i) {
						if (lifetime[i] > 0) {
							isActive = true;
							posX[i] += (int) (velocityX[i] * td / 80);
							posY[i] += (int) (velocityY[i] * td / 80);
							lifetime[i] -= (int) td;
							// Both components shrink by the same factor, so the direction of
							// travel is kept.
							velocityX[i] = (int) (velocityX[i] * (300 - td) / 300);
							velocityY[i] = (int) (velocityY[i] * (300 - td) / 300);
						}
					}
					break;
				}
				case 8: {
					for (int i = 0; i < maxParticles; ++i) {
						if (lifetime[i] > 0) {
							isActive = true;
							// Upward pull grows with the remaining lifetime: lifetime 1000 and td
							// 50 subtract (1500 + 50000) >> 5 = 1609.
							velocityY[i] -= ((1500 + (lifetime[i] * (int) td)) >> 5);
							posX[i] += (int) (velocityX[i] * td / 80);
							posY[i] += (int) (velocityY[i] * td / 80);
							lifetime[i] -= (int) td;
						}
					}
					break;
				}
				case 9: {
					for (int i = 0; i < maxParticles; ++i) {
						if (lifetime[i] > 0) {
							isActive = true;
							// Nothing moves until lifetime drops below 3950; after that velocityY
							// is set fresh each frame to -2000 * td.
							if (lifetime[i] < 3950) {
								velocityY[i] = -2000 * (int) td;
								posX[i] += (int) (velocityX[i] * td / 80);
								posY[i] += (int) (velocityY[i] * td / 80);
							}
							lifetime[i] -= (int) td;
						}
					}
					break;
				}
				case 10: {
					for (int i = 0; i < maxParticles; ++i) {
						if (lifetime[i] > 0) {
							isActive = true;
							posY[i] += (int) (velocityY[i] * td / 80);
							lifetime[i] -= (int) td;
							// There is no horizontal motion here; type grows each frame by the
							// decremented lifetime * td / 64, capped at 5000, e.g. lifetime 640
							// and td 50 add 500.
							type[i] += Math.min(5000, lifetime[i] * (int) td / 64);
							velocityY[i] += 60 * td;
						}
					}
					break;
				}
			}
		}

		/**
		 * originX is read only by renderType 13, and unknown render types draw nothing.
		 */
		public final void render(final Graphics g, final int originX) {
			if (!isActive) {
				return;
			}
			switch (renderType) {
				case 12: {
					g.setColor(0xFF4F4F);
					for (int i = 0; i < maxParticles; ++i) {
						final int timeLeft = lifetime[i];
						if (timeLeft > 0) {
							final int x = posX[i] >> 16;
							final int y = posY[i] >> 16;
							if (timeLeft <= 3950) {
								g.fillRect(x, y, 1, 1);
							} else {
								// Above 3950 ms the image steps every 150 ms, e.g. lifetime 4250
								// gives (4250 - 3950) / 150 = 2.
								final int imgIndex = (timeLeft - 3950) / 150;
								g.drawImage(particleImgs[imgIndex], x, y, Graphics.BOTTOM | Graphics.HCENTER);
							}
						}
					}
					break;
				}
				case 10: {
					for (int i = 0; i < maxParticles; ++i) {
						final int timeLeft = lifetime[i];
						if (timeLeft > 0) {
							final int x = posX[i] >> 16;
							final int y = posY[i] >> 16;
							// Cycles through four images, switching every 100 ms.
							g.drawImage(particleImgs[(timeLeft / 100) & 3], x, y, Graphics.VCENTER | Graphics.HCENTER);
						}
					}
					break;
				}
				case 3: {
					g.setColor(0xFFAFAF);
					for (int i = 0; i < maxParticles; ++i) {
						final int timeLeft = lifetime[i];
						if (timeLeft > 0) {
							final int x = posX[i] >> 16;
							final int y = posY[i] >> 16;
							g.fillRect(x, y, 1, 1);
						}
					}
					break;
				}
				case 9: {
					for (int i = 0; i < maxParticles; ++i) {
						final int timeLeft = lifetime[i];
						if (timeLeft > 0) {
							// type modulo 9 picks one of nine images, so type growth under motion
							// 10 changes the frame.
							final int imgIndex = type[i] % 9;
							final int x = posX[i] >> 16;
							final int y = posY[i] >> 16;
							g.drawImage(particleImgs[imgIndex], x, y, Graphics.VCENTER | Graphics.HCENTER);
						}
					}
					break;
				}
				case 11: {
					for (int i = 0; i < maxParticles; ++i) {
						final int timeLeft = lifetime[i];
						if (timeLeft > 0) {
							// type is the image index itself, the same value that chooses the
							// reward in motion 0.
							final int imgIndex = type[i];
							final int x = posX[i] >> 16;
							final int y = posY[i] >> 16;
							g.drawImage(particleImgs[imgIndex], x, y, Graphics.VCENTER | Graphics.HCENTER);
						}
					}
					break;
				}
				case 8: {
					for (int i = 0; i < maxParticles; ++i) {
						final int timeLeft = lifetime[i];
						if (timeLeft > 0) {
							// type 257 with lifetime 450 gives 1 + (4 % 3) = 2, so each base index
							// animates over three images.
							final int imgIndex = (type[i] - 256) + ((timeLeft / 100) % 3);
							final int x = posX[i] >> 16;
							final int y = posY[i] >> 16;
							g.drawImage(particleImgs[imgIndex], x, y, Graphics.VCENTER | Graphics.HCENTER);
						}
					}
					break;
				}
				case 6: {
					for (int i = 0; i < maxParticles; ++i) {
						final int timeLeft = lifetime[i];
						if (timeLeft > 0) {
							// The index rises as lifetime falls, every 150 ms: 450 ms left gives
							// 0, and 149 gives 3.
							final int imgIndex = 3 - (timeLeft / 150);

							final int x = posX[i] >> 16;
							final int y = posY[i] >> 16;
							g.drawImage(particleImgs[imgIndex], x, y, Graphics.VCENTER | Graphics.HCENTER);
						}
					}
					break;
				}
				case 14: {
					for (int i = 0; i < maxParticles; ++i) {
						final int timeLeft = lifetime[i];
						if (timeLeft > 0) {
							// type 1 shows "x2"; indices above 18 all show "x20".
							final int textIndex = type[i] - 1;
							final int x = posX[i] >> 16;
							final int y = posY[i] >> 16;
							Game.drawString(g, comboTitles[textIndex > 18 ? 18 : textIndex], x, y, Graphics.TOP | Graphics.HCENTER);
						}
					}
					break;
				}
				case 13: {
					// cameraShift << 15 is added to cameraX before the division by 16.
					final int moveX = (Game.cameraX + (Game.cameraShift << (16 - 1))) / 16;
					// Drawing from the last slot down puts lower slots on top.
					for (int i = maxParticles - 1; i >= 0; --i) {
						final int timeLeft = lifetime[i];
						if (timeLeft > 0) {
							final int x = posX[i] >> 16;
							final int y = posY[i] >> 16;
							// The horizontal shift is (moveX - originX) * type / 2^32, done in
							// long so the product cannot overflow.
							final int deltaX = (int) ((long) (moveX - originX) * type[i] >> 32);
							// Four frames cycle every 80 ms, drawn 3 pixels below the particle's
							// y.
							final int imgIndex = (timeLeft / 80) & 3;
							g.drawImage(particleImgs[imgIndex], x - deltaX, y + 3, Graphics.VCENTER | Graphics.HCENTER);
						}
					}
					break;
				}
			}
		}
		private int renderType;
		private int motionType;
		private int[] startFrame;
		private int maxParticles;
		private int[] velocityX;
		private int[] velocityY;
		private int[] type;
		private int[] lifetime;
		public Image[] particleImgs;
		public static Random rand = new Random();
		/**
		 * spawn sets this, and update and render return at once while it is false.
		 */
		public boolean isActive = false;
		public long emitTimer = 0L;
		public static final String[] comboTitles = {
			"x2", "x3", "x4", "x5", "x6", "x7", "x8", "x9", "x10", "x11", "x12", "x13", "x14", "x15", "x16", "x17", "x18", "x19", "x20"
		};
		private int[] posX;
		private int[] posY;
		public static int[] sineTable;
	}
