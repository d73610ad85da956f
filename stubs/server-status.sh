#!/bin/bash
# Stand-in for a server status script: exits 1 while the process whose id the
# file $1 holds is alive, and 0 (stopped) otherwise.
pid=$(cat "$1" 2>/dev/null)
if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
	exit 1
fi
exit 0
