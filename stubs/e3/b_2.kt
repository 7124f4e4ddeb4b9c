// Stand-in for the engine's activity binding, handed to activity-aware plug-ins.
package e3

interface b_2
