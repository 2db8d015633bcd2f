package com.bribevan.ability.common;

import com.bribevan.ability.electromaster.RailgunRules;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleSupplier;

/**
 * Pure geometry and budget rules of a tunnel cut along a ray (no Minecraft types): the disc of
 * line starts around the origin, the cells of each line, the beam cylinder and the energy each
 * line may spend on block hardness.
 */
public final class TunnelRules {

	private TunnelRules() {}

	/** A point or direction. */
	public record Vec(double x, double y, double z) {
		Vec add(Vec o) {
			return new Vec(x + o.x, y + o.y, z + o.z);
		}

		Vec sub(Vec o) {
			return new Vec(x - o.x, y - o.y, z - o.z);
		}

		Vec scale(double k) {
			return new Vec(x * k, y * k, z * k);
		}

		double dot(Vec o) {
			return x * o.x + y * o.y + z * o.z;
		}

		Vec cross(Vec o) {
			return new Vec(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
		}

		double length() {
			return Math.sqrt(dot(this));
		}

		Vec normalize() {
			double len = length();
			return len < 1.0E-9 ? new Vec(0, 0, 0) : scale(1.0 / len);
		}
	}

	/** A block cell. */
	public record Cell(int x, int y, int z) {}

	/** What {@link LineBudget#tryBreak} allows. */
	public enum BreakOutcome {
		BREAK,
		STOP
	}

	/** The energy one line may still spend on hardness. */
	public static final class LineBudget {
		private double remaining;

		public LineBudget(double energy) {
			this.remaining = energy;
		}

		public double remaining() {
			return remaining;
		}

		public boolean exhausted() {
			return remaining <= 0;
		}

		/** Spends the block's effective hardness when allowed; otherwise the line stops. */
		public BreakOutcome tryBreak(double hardness, boolean allowed) {
			if (!allowed) {
				return BreakOutcome.STOP;
			}
			remaining -= effectiveHardness(hardness);
			return BreakOutcome.BREAK;
		}
	}

	/** Right and up axes perpendicular to {@code dir}; straight up or down uses +X as right. */
	public static Vec[] perpendicularAxes(Vec dir) {
		Vec d = dir.normalize();
		Vec worldUp = new Vec(0, 1, 0);
		Vec right = d.cross(worldUp);
		if (right.length() < 1.0E-6) {
			right = new Vec(1, 0, 0);
		}
		right = right.normalize();
		Vec up = right.cross(d).normalize();
		return new Vec[] {right, up};
	}

	/** {@code {t, u}}: distance of {@code point} along the normalised {@code dir}, and from the axis. */
	public static double[] axisDistances(Vec origin, Vec dir, Vec point) {
		Vec d = dir.normalize();
		Vec v = point.sub(origin);
		double t = v.dot(d);
		double u = v.sub(d.scale(t)).length();
		return new double[] {t, u};
	}

	/** Whether a point at {@code along}/{@code perpendicular} lies in the cylinder of the segment. */
	public static boolean inCylinder(double along, double perpendicular, double range, double radius) {
		return along >= 0 && along <= range && perpendicular <= radius;
	}

	/** Grid points of the disc of {@code radius} across {@code dir}, each jittered by the roll. */
	public static List<Vec> discPoints(Vec origin, Vec dir, double radius, DoubleSupplier roll) {
		Vec[] axes = perpendicularAxes(dir);
		double step = RailgunRules.GRID_STEP;
		int n = (int) Math.floor(radius / step);
		List<Vec> points = new ArrayList<>();
		for (int i = -n; i <= n; ++i) {
			for (int j = -n; j <= n; ++j) {
				double a = i * step;
				double b = j * step;
				if (a * a + b * b > radius * radius) {
					continue;
				}
				a += (roll.getAsDouble() - 0.5) * step;
				b += (roll.getAsDouble() - 0.5) * step;
				points.add(origin.add(axes[0].scale(a)).add(axes[1].scale(b)));
			}
		}
		return points;
	}

	/** The distinct cells holding the disc points: one line starts at each. */
	public static List<Cell> lineStarts(Vec origin, Vec dir, double radius, DoubleSupplier roll) {
		Set<Cell> cells = new LinkedHashSet<>();
		for (Vec p : discPoints(origin, dir, radius, roll)) {
			cells.add(cellOf(p));
		}
		return new ArrayList<>(cells);
	}

	/** The start cell (index 0) and the next {@code maxSteps} cells the ray from its centre crosses. */
	public static List<Cell> line(Cell start, Vec dir, int maxSteps) {
		Vec d = dir.normalize();
		List<Cell> cells = new ArrayList<>();
		cells.add(start);
		int[] cell = {start.x(), start.y(), start.z()};
		double[] dv = {d.x(), d.y(), d.z()};
		int[] stepDir = new int[3];
		double[] tMax = new double[3];
		double[] tDelta = new double[3];
		for (int a = 0; a < 3; ++a) {
			stepDir[a] = dv[a] > 0 ? 1 : dv[a] < 0 ? -1 : 0;
			tDelta[a] = stepDir[a] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dv[a]);
			tMax[a] = stepDir[a] == 0 ? Double.POSITIVE_INFINITY : 0.5 * tDelta[a];
		}
		if (stepDir[0] == 0 && stepDir[1] == 0 && stepDir[2] == 0) {
			return cells;
		}
		while (cells.size() <= maxSteps) {
			int a = tMax[0] <= tMax[1] ? (tMax[0] <= tMax[2] ? 0 : 2) : (tMax[1] <= tMax[2] ? 1 : 2);
			cell[a] += stepDir[a];
			tMax[a] += tDelta[a];
			cells.add(new Cell(cell[0], cell[1], cell[2]));
		}
		return cells;
	}

	/** One line's share of {@code total} among {@code lines}, scaled by 0.5 to 1.5 with the roll. */
	public static double lineEnergy(double total, int lines, double roll) {
		if (lines <= 0) {
			return 0;
		}
		return total / lines * (0.5 + roll);
	}

	/** The hardness a block costs; a negative hardness (unbreakable) costs {@link RailgunRules#UNBREAKABLE_HARDNESS}. */
	public static double effectiveHardness(double hardness) {
		return hardness < 0 ? RailgunRules.UNBREAKABLE_HARDNESS : hardness;
	}

	private static Cell cellOf(Vec p) {
		return new Cell((int) Math.floor(p.x()), (int) Math.floor(p.y()), (int) Math.floor(p.z()));
	}
}
