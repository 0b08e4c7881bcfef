/*
 * Immutable bundle grouping station details, the program now playing, the schedule and the team.
 */
package br.com.cyvirel.radioguacu.app.data

data class RadioSnapshot(
    val station: StationInfo,
    val nowPlaying: LiveProgram,
    val schedule: List<ScheduleProgram>,
    val team: List<TeamMember>
)
