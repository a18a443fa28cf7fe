-- Stand-in XMPP server for the app's tests and its start command: Debian's prosody on this
-- machine only. stubs/prosody/start.sh runs it with this file; its data lives in /tmp/gim-prosody.
local here = os.getenv("GIM_PROSODY_DIR") or "/tmp/gim-prosody"

data_path = here .. "/data"
pidfile = here .. "/prosody.pid"
log = { info = here .. "/prosody.log"; error = here .. "/prosody.err" }
daemonize = false
-- CI and the sessions here run as root.
run_as_root = true
certificates = here .. "/certs"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = {}
http_ports = { 5280 }
http_interfaces = { "127.0.0.1" }
https_ports = { 5281 }
https_interfaces = { "127.0.0.1" }
admin_ports = {}

modules_enabled = {
    "roster"; "saslauth"; "tls"; "disco"; "private"; "vcard"; "ping"; "register";
    "carbons"; "pep"; "blocklist"; "offline"; "mam"; "http";
    -- Push registration (XEP-0357), from Debian's prosody-modules.
    "cloud_notify";
}
modules_disabled = { "s2s" }

-- c2s offers STARTTLS with the certificate in certs/, which the app requires; it also serves https.
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"

-- Accounts are created by the back-end replacement at sign-in (in-band registration, XEP-0077).
allow_registration = true
min_seconds_between_registrations = 0

VirtualHost "localhost"

Component "conference.localhost" "muc"
    restrict_room_creation = false
    muc_room_default_persistent = true
    muc_room_default_members_only = false

Component "upload.localhost" "http_file_share"
    http_host = "localhost"
    -- Upload URLs are https (the app takes no other): start.sh makes the certificate for localhost.
    http_external_url = "https://localhost:5281/"
    http_file_share_size_limit = 50 * 1024 * 1024
