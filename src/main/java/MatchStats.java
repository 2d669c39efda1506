// Statistics of a match, recorded when it ends
final class MatchStats
{
	// Called after the "VS" card (pending event 5), which no code path starts. The figures of a
	// match are kept where the stats screen (37) and the box score (33) read them,
	// GameCanvas.stats and GameCanvas.statGrid, so there is nothing more to record here.
	static void record()
	{
	}
}
