#!/bin/sh
# Stand-in for a DLNA media server on the network: minidlna (Debian) in a network namespace of the
# project's own, serving a few tiny YUV4MPEG2 videos. Runs the given command inside the namespace,
# then stops the server and deletes the namespace. Needs root. Usage: stubs/media-server.sh CMD...
set -eu
NS=beehivedlna
export MEDIA_SERVER_NAME="Test Media Server"
dir=$(mktemp -d)
export MEDIA_SERVER_PID_FILE="$dir/pid"

# minidlna turns off the loop-back of its multicasts, so it has a namespace of its own, as a
# server has a host of its own: the command runs in $NS on v0, minidlna in $NS-server on v1.
export MEDIA_SERVER_NETNS="$NS-server"

stop() {
    [ -f "$dir/pid" ] && kill "$(cat "$dir/pid")" 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
    ip netns del "$NS-server" 2>/dev/null || true
    rm -rf "$dir"
}
trap stop EXIT
ip netns del "$NS" 2>/dev/null || true
ip netns del "$NS-server" 2>/dev/null || true
ip netns add "$NS"
ip netns add "$NS-server"
ip netns exec "$NS" sh -c "ip link set lo up; ip link add v0 type veth peer name v1 netns $NS-server
    ip link set v0 up; ip addr add 192.0.2.2/24 dev v0"
ip netns exec "$NS-server" sh -c 'ip link set lo up; ip link set v1 up; ip addr add 192.0.2.1/24 dev v1'

# minidlna lists a file only if libavformat opens it: two blank 16x16 frames do.
video() {
    mkdir -p "$dir/media/$(dirname "$1")"
    { echo 'YUV4MPEG2 W16 H16 F25:1 Ip A1:1 C420jpeg'
      for frame in 1 2; do echo FRAME; head -c 384 /dev/zero; done; } > "$dir/media/$1"
}
video "Movies/Alien Planet.avi"
video "Movies/Big Sleep.mp4"
video "Movies/Heat Wave.mkv"
video "Series/Episode One.avi"
video "Series/Episode Two.avi"
video "Series/Specials/Pilot.avi"
# A song among the films: 8 bytes of 8 kHz mono sound in a WAV file.
printf 'RIFF\054\000\000\000WAVEfmt \020\000\000\000\001\000\001\000\100\037\000\000\100\037\000\000\001\000\010\000data\010\000\000\000\200\200\200\200\200\200\200\200' > "$dir/media/Movies/Theme Song.wav"

mkdir -p "$dir/db" "$dir/log"
cat > "$dir/minidlna.conf" <<CONF
media_dir=AV,$dir/media
port=8200
network_interface=v1
friendly_name=$MEDIA_SERVER_NAME
db_dir=$dir/db
log_dir=$dir/log
inotify=no
CONF
ip netns exec "$NS-server" minidlnad -f "$dir/minidlna.conf" -P "$dir/pid" -R

tries=0
until grep -q "Scanning .* finished" "$dir/log/minidlna.log" 2>/dev/null; do
    tries=$((tries + 1))
    [ $tries -le 100 ] || { echo "media server did not start" >&2; exit 1; }
    sleep 0.2
done

ip netns exec "$NS" "$@"
