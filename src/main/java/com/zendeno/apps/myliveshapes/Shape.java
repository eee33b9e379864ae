/*
 * One moving shape: each advance pushes it outward from its start point along a fixed random
 * direction, turns it one degree in its spin direction, and fades it in by 5 alpha, from 0 to 255
 * in 51 calls.
 */
package com.zendeno.apps.myliveshapes;

import java.util.Random;

public class Shape {
	private int startX;
	private int startY;
	
	public int age = 0;
	private double angle;
	public int x;
	public int y;
	public int rotation;
	public int alpha;
	
	public int radiusX = 60;
	public int radiusY = 60;
	
	private int spin = 1;
	
	private Random random;
	private double cosAngle;
	private double sinAngle;
	
	public int imageIndex;

	public Shape(int x, int y, int rotation, int alpha, int idx) {
		reset(x, y, rotation, alpha);
		random = new Random();
		angle = (Math.PI * 2 * random.nextInt(400)) / 400;
		cosAngle = Math.cos(angle);
		sinAngle = Math.sin(angle);
		if (!random.nextBoolean())
			spin = -1;
		imageIndex = idx;
	}

	public synchronized void advance() {
		// A new or reset shape jumps to a random age below 200, so it appears partway along its
		// path.
		if (age==0) {
			age = random.nextInt(200);
		}
		age++;
		x = (int)(startX + age * cosAngle);
		y = (int)(startY + age * sinAngle);
		rotation += spin;
		if (alpha < 255) {
			alpha += 5;
		}
	}
	
	public void reset(int x, int y, int rotation, int alpha) {
		age = 0;
		this.x = startX = x;
		this.y = startY = y;
		this.rotation = rotation;
		this.alpha = alpha;
	}
}
