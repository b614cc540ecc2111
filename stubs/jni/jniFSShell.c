/*
 * jniFSShell.c - a stand-in for the native jniFSShell driver library of the encrypted USB disk.
 * It sends no USB traffic: the disk is kept in the folder named by the environment variable
 * FSUDISK_ROOT (read at each call; "fsudisk" under the current directory when unset).
 *
 * Disk name "BBB.DDD=fd;busnum=..;..." -> device folder $FSUDISK_ROOT/BBB.DDD (the part before '=').
 * In the device folder:
 *   0 .. 7         LUN folders; the path "N:/a/b" is the file N/a/b
 *   <User>.user    one text file per user, lines key=value (LF or CRLF; written with LF), keys
 *                  matched ignoring case: Password, New, Export, Import, Delete, MaxBindPCCount,
 *                  BindPCList, any others
 *   lun.ini        permanent LUN flags, lines ReadOnly<N>=0|1 (a missing line is 0)
 * Temporary LUN read-only flags live in memory for the open disk and are reset by open and close.
 * A read-only LUN (permanent or temporary) refuses create, write, set size, set time, new folder,
 * delete and remove folder with EROFS.
 *
 * Result codes of SFOpenDiskEx / SFOpenDiskAsUserEx: 0 ok, 1101 disk folder missing or bad disk
 * name, 1105 wrong password, 1106 user missing (no readable <User>.user, or a bad user name).
 * Every open attempt first closes the disk that is open.
 * SFGetLastError gives the code of the latest failing call: 11xx above, or an errno value:
 * ENODEV no disk open, EBADF bad handle, EINVAL bad argument, ENOENT path not "N:/..." with N 0..7,
 * EACCES path leaving its LUN or naming the LUN folder itself, EROFS read-only LUN, else the OS's.
 * Calls returning int status give 0 on success and -1 on failure (handles: -1 on failure, >= 1).
 * Times are milliseconds since 1970; the create time is the inode change time (st_ctim), and
 * setting it is ignored.
 */
#define _FILE_OFFSET_BITS 64
#define _XOPEN_SOURCE 700

#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/types.h>
#include <unistd.h>

/* The JNI signatures are fixed, and many entry points leave env, thiz or cls unused. */
#pragma GCC diagnostic ignored "-Wunused-parameter"

#define FN(name) Java_lornedor_fsudisk_fsshell_LibJniFSShell_##name

#define ERR_DISK_NOT_FOUND 1101
#define ERR_WRONG_PASSWORD 1105
#define ERR_USER_NOT_FOUND 1106

#define MAX_HANDLES 256
#define MAX_LUNS 8
#define LUN_INFO_SIZE 40
#define LUN_RO_SIZE 8

#define ATTR_READONLY 0x01
#define ATTR_DIRECTORY 0x10
#define ATTR_ARCHIVE 0x20

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_disk;			/* device folder of the open disk, NULL when none */
static char *g_user;			/* user who opened it */
static int g_tempRO[MAX_LUNS];
static int g_lastError;
static struct {
	int used, fd, lun;
} g_handles[MAX_HANDLES];

static int fail(int err)
{
	g_lastError = err;
	return -1;
}

/* ---- strings ---- */

static char *utf16_to_utf8(const jchar *s, size_t n)
{
	char *out = malloc(n * 3 + 1);
	size_t i, k = 0;

	if (!out)
		return NULL;
	for (i = 0; i < n; i++) {
		uint32_t c = s[i];

		if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] <= 0xDFFF) {
			c = 0x10000 + ((c - 0xD800) << 10) + (s[i + 1] - 0xDC00);
			i++;
		} else if (c >= 0xD800 && c <= 0xDFFF) {
			c = 0xFFFD;
		}
		if (c < 0x80) {
			out[k++] = (char)c;
		} else if (c < 0x800) {
			out[k++] = (char)(0xC0 | (c >> 6));
			out[k++] = (char)(0x80 | (c & 0x3F));
		} else if (c < 0x10000) {
			out[k++] = (char)(0xE0 | (c >> 12));
			out[k++] = (char)(0x80 | ((c >> 6) & 0x3F));
			out[k++] = (char)(0x80 | (c & 0x3F));
		} else {
			out[k++] = (char)(0xF0 | (c >> 18));
			out[k++] = (char)(0x80 | ((c >> 12) & 0x3F));
			out[k++] = (char)(0x80 | ((c >> 6) & 0x3F));
			out[k++] = (char)(0x80 | (c & 0x3F));
		}
	}
	out[k] = 0;
	return out;
}

/* Java string -> UTF-8 (not the JVM's modified UTF-8); NULL for a null string. */
static char *jstr_utf8(JNIEnv *env, jstring js)
{
	const jchar *chars;
	char *out;

	if (!js)
		return NULL;
	chars = (*env)->GetStringChars(env, js, NULL);
	if (!chars)
		return NULL;
	out = utf16_to_utf8(chars, (size_t)(*env)->GetStringLength(env, js));
	(*env)->ReleaseStringChars(env, js, chars);
	return out;
}

/* UTF-8 -> Java string; invalid bytes become U+FFFD. */
static jstring utf8_jstr(JNIEnv *env, const char *s)
{
	static const uint32_t minimum[4] = { 0, 0x80, 0x800, 0x10000 };
	const unsigned char *p = (const unsigned char *)s, *end = p + strlen(s);
	jchar *u = malloc((size_t)(end - p + 1) * sizeof(jchar));
	jsize k = 0;
	jstring res;

	if (!u)
		return NULL;
	while (p < end) {
		uint32_t c = *p, cp;
		int need, j;

		if (c < 0x80) {
			u[k++] = (jchar)c;
			p++;
			continue;
		}
		need = (c & 0xE0) == 0xC0 ? 1 : (c & 0xF0) == 0xE0 ? 2 : (c & 0xF8) == 0xF0 ? 3 : 0;
		cp = need == 1 ? c & 0x1F : need == 2 ? c & 0x0F : c & 0x07;
		for (j = 1; need && j <= need; j++) {
			if (p + j >= end || (p[j] & 0xC0) != 0x80) {
				need = 0;
				break;
			}
			cp = (cp << 6) | (p[j] & 0x3F);
		}
		if (!need || cp < minimum[need] || cp > 0x10FFFF || (cp >= 0xD800 && cp <= 0xDFFF)) {
			u[k++] = 0xFFFD;
			p++;
			continue;
		}
		p += need + 1;
		if (cp >= 0x10000) {
			cp -= 0x10000;
			u[k++] = (jchar)(0xD800 + (cp >> 10));
			u[k++] = (jchar)(0xDC00 + (cp & 0x3FF));
		} else {
			u[k++] = (jchar)cp;
		}
	}
	res = (*env)->NewString(env, u, k);
	free(u);
	return res;
}

static char *join(const char *a, const char *b, const char *c, const char *d)
{
	size_t n = strlen(a) + strlen(b) + strlen(c) + strlen(d) + 1;
	char *out = malloc(n);

	if (out)
		snprintf(out, n, "%s%s%s%s", a, b, c, d);
	return out;
}

/* A single path element we may put into a file name. */
static int name_ok(const char *s)
{
	return s && *s && !strchr(s, '/') && strcmp(s, ".") != 0 && strcmp(s, "..") != 0;
}

/* ---- key=value files ---- */

static char *read_file(const char *path)
{
	FILE *f = fopen(path, "rb");
	char *buf = NULL;
	size_t len = 0, cap = 0, r;

	if (!f)
		return NULL;
	do {
		if (len + 4096 + 1 > cap) {
			char *nb = realloc(buf, cap = len + 8192);

			if (!nb) {
				free(buf);
				fclose(f);
				errno = ENOMEM;
				return NULL;
			}
			buf = nb;
		}
		r = fread(buf + len, 1, 4096, f);
		len += r;
	} while (r > 0);
	buf[len] = 0;
	fclose(f);
	return buf;
}

/* Walks the lines of buf; returns the next line start, sets *line / *n (no CR/LF). */
static char *next_line(char *p, char **line, size_t *n)
{
	char *e = strchr(p, '\n');
	char *next = e ? e + 1 : p + strlen(p);

	*line = p;
	*n = (size_t)((e ? e : next) - p);
	if (*n > 0 && p[*n - 1] == '\r')
		(*n)--;
	return next;
}

static int key_matches(const char *line, size_t n, const char *key)
{
	size_t kl = strlen(key);

	return n > kl && line[kl] == '=' && strncasecmp(line, key, kl) == 0;
}

/* 0 with *out the value (NULL when the key is absent), or an errno value when unreadable. */
static int kv_get(const char *path, const char *key, char **out)
{
	char *buf = read_file(path), *p, *line;
	size_t n, kl = strlen(key);

	*out = NULL;
	if (!buf)
		return errno ? errno : EIO;
	for (p = buf; *p;) {
		p = next_line(p, &line, &n);
		if (key_matches(line, n, key)) {
			*out = malloc(n - kl);
			if (*out) {
				memcpy(*out, line + kl + 1, n - kl - 1);
				(*out)[n - kl - 1] = 0;
			}
			break;
		}
	}
	free(buf);
	return 0;
}

/* Sets key=value in the file (replacing the first such line or appending); 0 or an errno value. */
static int kv_set(const char *path, const char *key, const char *value, int create)
{
	char *buf = read_file(path), *out, *p, *line, *tmp;
	size_t n, k = 0;
	int done = 0, err = 0;
	FILE *f;

	if (!buf) {
		if (!create || errno != ENOENT)
			return errno ? errno : EIO;
		buf = strdup("");
		if (!buf)
			return ENOMEM;
	}
	out = malloc(strlen(buf) + strlen(key) + strlen(value) + 4);
	tmp = join(path, ".tmp", "", "");
	if (!out || !tmp) {
		free(buf);
		free(out);
		free(tmp);
		return ENOMEM;
	}
	for (p = buf; *p;) {
		p = next_line(p, &line, &n);
		if (!done && key_matches(line, n, key)) {
			k += (size_t)sprintf(out + k, "%s=%s\n", key, value);
			done = 1;
		} else {
			memcpy(out + k, line, n);
			k += n;
			out[k++] = '\n';
		}
	}
	if (!done)
		k += (size_t)sprintf(out + k, "%s=%s\n", key, value);
	f = fopen(tmp, "wb");
	if (!f || fwrite(out, 1, k, f) != k)
		err = errno ? errno : EIO;
	if (f && fclose(f) != 0 && !err)
		err = errno;
	if (!err && rename(tmp, path) != 0)
		err = errno;
	if (err)
		unlink(tmp);
	free(buf);
	free(out);
	free(tmp);
	return err;
}

/* ---- disks and LUNs ---- */

/* Device name of a disk name: the part before '='. */
static char *dev_name(const char *key)
{
	const char *e = key ? strchr(key, '=') : NULL;
	size_t n = key ? (e ? (size_t)(e - key) : strlen(key)) : 0;
	char *dev = malloc(n + 1);

	if (dev) {
		if (n)
			memcpy(dev, key, n);
		dev[n] = 0;
	}
	return dev;
}

/* Device folder of a disk name, or NULL when the name is unusable. */
static char *disk_dir(const char *key)
{
	const char *root = getenv("FSUDISK_ROOT");
	char *dev = dev_name(key), *dir = NULL;

	if (!root || !*root)
		root = "fsudisk";
	if (name_ok(dev))
		dir = join(root, "/", dev, "");
	free(dev);
	return dir;
}

static int is_dir(const char *path)
{
	struct stat st;

	return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static int perm_ro(const char *dir, int lun)
{
	char key[16], *ini = join(dir, "/lun.ini", "", ""), *v = NULL;
	int ro = 0;

	snprintf(key, sizeof(key), "ReadOnly%d", lun);
	if (ini && kv_get(ini, key, &v) == 0 && v)
		ro = atoi(v) != 0;
	free(ini);
	free(v);
	return ro;
}

static int temp_ro(const char *dir, int lun)
{
	return g_disk && strcmp(g_disk, dir) == 0 && g_tempRO[lun];
}

static int lun_ro(int lun)
{
	return g_tempRO[lun] || perm_ro(g_disk, lun);
}

static void close_disk(void)
{
	int i;

	for (i = 0; i < MAX_HANDLES; i++) {
		if (g_handles[i].used)
			close(g_handles[i].fd);
		g_handles[i].used = 0;
	}
	free(g_disk);
	free(g_user);
	g_disk = g_user = NULL;
	memset(g_tempRO, 0, sizeof(g_tempRO));
}

/* "N:/a/b" -> "$disk/N/a/b" for the open disk; ".." may not leave the LUN. Lock held. */
static char *map_path(const char *p, int *lun, int *isRoot)
{
	size_t base, len;
	char *out;

	if (!g_disk) {
		fail(ENODEV);
		return NULL;
	}
	if (!p || p[0] < '0' || p[0] >= '0' + MAX_LUNS || p[1] != ':') {
		fail(ENOENT);
		return NULL;
	}
	*lun = p[0] - '0';
	out = malloc(strlen(g_disk) + strlen(p) + 4);
	if (!out) {
		fail(ENOMEM);
		return NULL;
	}
	len = base = (size_t)sprintf(out, "%s/%d", g_disk, *lun);
	for (p += 2; *p;) {
		const char *e;
		size_t n;

		if (*p == '/') {
			p++;
			continue;
		}
		e = strchr(p, '/');
		n = e ? (size_t)(e - p) : strlen(p);
		if (n == 2 && p[0] == '.' && p[1] == '.') {
			if (len == base) {
				free(out);
				fail(EACCES);
				return NULL;
			}
			while (out[len - 1] != '/')
				len--;
			out[--len] = 0;
		} else if (!(n == 1 && p[0] == '.')) {
			out[len++] = '/';
			memcpy(out + len, p, n);
			out[len += n] = 0;
		}
		p += n;
	}
	*isRoot = len == base;
	return out;
}

/* Maps a Java path for a call that changes the LUN: not its root, not read-only. Lock held. */
static char *map_for_change(const char *p, int *lun)
{
	int isRoot = 0;
	char *path = map_path(p, lun, &isRoot);

	if (path && isRoot) {
		free(path);
		path = NULL;
		fail(EACCES);
	} else if (path && lun_ro(*lun)) {
		free(path);
		path = NULL;
		fail(EROFS);
	}
	return path;
}

/* Handle -> OS fd, or -1 (EBADF). Lock held. */
static int get_fd(jint h, int *lun)
{
	if (h < 1 || h > MAX_HANDLES || !g_handles[h - 1].used)
		return fail(EBADF);
	if (lun)
		*lun = g_handles[h - 1].lun;
	return g_handles[h - 1].fd;
}

static int attr_of(const struct stat *st, int lun)
{
	int a = S_ISDIR(st->st_mode) ? ATTR_DIRECTORY : ATTR_ARCHIVE;

	if ((st->st_mode & 0222) == 0 || lun_ro(lun))
		a |= ATTR_READONLY;
	return a;
}

static jlong ms_of(struct timespec ts)
{
	return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void put_le(unsigned char *p, uint64_t v, int n)
{
	int i;

	for (i = 0; i < n; i++)
		p[i] = (unsigned char)(v >> (8 * i));
}

static int32_t get_le32(const unsigned char *p)
{
	return (int32_t)((uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24);
}

/* ---- common ---- */

JNIEXPORT jint JNICALL FN(SFGetLastError)(JNIEnv *env, jobject thiz)
{
	jint e;

	pthread_mutex_lock(&g_lock);
	e = g_lastError;
	pthread_mutex_unlock(&g_lock);
	return e;
}

JNIEXPORT jstring JNICALL FN(SFGetVersion)(JNIEnv *env, jobject thiz)
{
	return (*env)->NewStringUTF(env, "1.0.0-stub");
}

/* The stand-in talks to no USB device, so the helper is not used. */
JNIEXPORT jboolean JNICALL FN(SFSetUSBHelper)(JNIEnv *env, jobject thiz, jobject helper)
{
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(SFDiskSetDriverMode)(JNIEnv *env, jobject thiz, jint type)
{
	return 0;
}

/* ---- disk ---- */

static jint open_disk(const char *key, const char *user, const char *pwd)
{
	char *dir = key ? disk_dir(key) : NULL, *file = NULL, *stored = NULL;
	jint ret = 0;

	pthread_mutex_lock(&g_lock);
	close_disk();
	if (!dir || !is_dir(dir))
		ret = ERR_DISK_NOT_FOUND;
	else if (!name_ok(user) || !(file = join(dir, "/", user, ".user")) || kv_get(file, "Password", &stored) != 0)
		ret = ERR_USER_NOT_FOUND;
	else if (strcmp(stored ? stored : "", pwd ? pwd : "") != 0)
		ret = ERR_WRONG_PASSWORD;
	else if (!(g_user = strdup(user)))
		ret = ENOMEM;
	else {
		g_disk = dir;
		dir = NULL;
	}
	if (ret)
		g_lastError = ret;
	pthread_mutex_unlock(&g_lock);
	free(dir);
	free(file);
	free(stored);
	return ret;
}

JNIEXPORT jint JNICALL FN(SFOpenDiskAsUserEx)(JNIEnv *env, jobject thiz, jstring jkey, jstring juser, jstring jpwd)
{
	char *key = jstr_utf8(env, jkey), *user = jstr_utf8(env, juser), *pwd = jstr_utf8(env, jpwd);
	jint ret = open_disk(key, user, pwd);

	free(key);
	free(user);
	free(pwd);
	return ret;
}

JNIEXPORT jint JNICALL FN(SFOpenDiskEx)(JNIEnv *env, jobject thiz, jstring jkey, jstring jpwd)
{
	char *key = jstr_utf8(env, jkey), *pwd = jstr_utf8(env, jpwd);
	jint ret = open_disk(key, "Administrator", pwd);

	free(key);
	free(pwd);
	return ret;
}

JNIEXPORT jboolean JNICALL FN(SFCloseDisk)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&g_lock);
	close_disk();
	pthread_mutex_unlock(&g_lock);
	return JNI_TRUE;
}

/* Fills {total, free} bytes of the open disk's file system; sUser is not used. */
JNIEXPORT jint JNICALL FN(SFGetCapacity)(JNIEnv *env, jobject thiz, jstring juser, jlongArray jsizes)
{
	struct statvfs vfs;
	jlong v[2];
	jint ret = 0;

	pthread_mutex_lock(&g_lock);
	if (!g_disk)
		ret = fail(ENODEV);
	else if (!jsizes || (*env)->GetArrayLength(env, jsizes) < 2)
		ret = fail(EINVAL);
	else if (statvfs(g_disk, &vfs) != 0)
		ret = fail(errno);
	else {
		v[0] = (jlong)vfs.f_blocks * (jlong)vfs.f_frsize;
		v[1] = (jlong)vfs.f_bavail * (jlong)vfs.f_frsize;
		(*env)->SetLongArrayRegion(env, jsizes, 0, 2, v);
	}
	pthread_mutex_unlock(&g_lock);
	return ret;
}

/* "0=folder;1=file;..." in readdir order; NULL when the folder can't be read. */
static jstring list_dir(JNIEnv *env, const char *jpath)
{
	int lun, isRoot, ok = 0;
	char *path, *out = NULL;
	size_t len = 0, cap = 0;
	DIR *d = NULL;
	struct dirent *de;
	jstring res = NULL;

	pthread_mutex_lock(&g_lock);
	path = map_path(jpath, &lun, &isRoot);
	if (path && !(d = opendir(path)))
		fail(errno);
	while (d && (de = readdir(d))) {
		struct stat st;
		size_t n = strlen(de->d_name);

		if (strcmp(de->d_name, ".") == 0 || strcmp(de->d_name, "..") == 0
				|| fstatat(dirfd(d), de->d_name, &st, 0) != 0 || !(S_ISDIR(st.st_mode) || S_ISREG(st.st_mode)))
			continue;
		if (len + n + 4 > cap) {
			char *nb = realloc(out, cap = (len + n + 4) * 2);

			if (!nb) {
				fail(ENOMEM);
				break;
			}
			out = nb;
		}
		len += (size_t)sprintf(out + len, "%s%c=%s", len ? ";" : "", S_ISDIR(st.st_mode) ? '0' : '1', de->d_name);
	}
	if (d) {
		closedir(d);
		ok = 1;
	}
	pthread_mutex_unlock(&g_lock);
	if (ok)
		res = utf8_jstr(env, out ? out : "");
	free(out);
	free(path);
	return res;
}

JNIEXPORT jstring JNICALL FN(SFGetFileList)(JNIEnv *env, jobject thiz, jstring jpath)
{
	char *path = jstr_utf8(env, jpath);
	jstring res = list_dir(env, path);

	free(path);
	return res;
}

/* The path comes as UTF-16LE bytes without a byte-order mark. */
JNIEXPORT jstring JNICALL FN(SFGetFileListByte)(JNIEnv *env, jobject thiz, jbyteArray jpath)
{
	jsize len = jpath ? (*env)->GetArrayLength(env, jpath) : 0, i;
	unsigned char *b = malloc((size_t)len + 1);
	jchar *u = malloc(((size_t)len / 2 + 1) * sizeof(jchar));
	char *path = NULL;
	jstring res;

	if (b && u && jpath) {
		(*env)->GetByteArrayRegion(env, jpath, 0, len, (jbyte *)b);
		for (i = 0; i < len / 2; i++)
			u[i] = (jchar)(b[2 * i] | b[2 * i + 1] << 8);
		path = utf16_to_utf8(u, (size_t)len / 2);
	}
	res = list_dir(env, path);
	free(b);
	free(u);
	free(path);
	return res;
}

/* ---- files ---- */

/* mode 0: read-write, 1: read-only, 2: create/truncate read-write. */
static jint open_file(JNIEnv *env, jstring jpath, int mode)
{
	char *s = jstr_utf8(env, jpath), *path;
	int lun = 0, isRoot, fd = -1, i, e;
	struct stat st;
	jint h = -1;

	pthread_mutex_lock(&g_lock);
	path = mode == 2 ? map_for_change(s, &lun) : map_path(s, &lun, &isRoot);
	if (path) {
		if (mode == 2)
			fd = open(path, O_RDWR | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
		else
			fd = open(path, (mode ? O_RDONLY : O_RDWR) | O_CLOEXEC);
		/* A file the OS keeps read-only still opens for reading. */
		if (fd < 0 && mode == 0 && (errno == EACCES || errno == EROFS))
			fd = open(path, O_RDONLY | O_CLOEXEC);
		if (fd < 0)
			fail(errno);
	}
	if (fd >= 0) {
		e = fstat(fd, &st) != 0 ? errno : S_ISDIR(st.st_mode) ? EISDIR : S_ISREG(st.st_mode) ? 0 : EINVAL;
		for (i = 0; !e && i < MAX_HANDLES && g_handles[i].used; i++)
			;
		if (!e && i == MAX_HANDLES)
			e = EMFILE;
		if (e) {
			fail(e);
			close(fd);
		} else {
			g_handles[i].used = 1;
			g_handles[i].fd = fd;
			g_handles[i].lun = lun;
			h = i + 1;
		}
	}
	pthread_mutex_unlock(&g_lock);
	free(path);
	free(s);
	return h;
}

JNIEXPORT jint JNICALL FN(SFOpen)(JNIEnv *env, jclass cls, jstring jpath)
{
	return open_file(env, jpath, 0);
}

JNIEXPORT jint JNICALL FN(SFOpenReadOnly)(JNIEnv *env, jclass cls, jstring jpath)
{
	return open_file(env, jpath, 1);
}

JNIEXPORT jint JNICALL FN(SFCreate)(JNIEnv *env, jclass cls, jstring jpath)
{
	return open_file(env, jpath, 2);
}

JNIEXPORT jboolean JNICALL FN(SFClose)(JNIEnv *env, jclass cls, jint h)
{
	jboolean ok = JNI_FALSE;

	pthread_mutex_lock(&g_lock);
	if (get_fd(h, NULL) >= 0) {
		close(g_handles[h - 1].fd);
		g_handles[h - 1].used = 0;
		ok = JNI_TRUE;
	}
	pthread_mutex_unlock(&g_lock);
	return ok;
}

JNIEXPORT jint JNICALL FN(SFSetSize)(JNIEnv *env, jclass cls, jint h, jlong size)
{
	int lun, fd, ret = -1;

	pthread_mutex_lock(&g_lock);
	fd = get_fd(h, &lun);
	if (fd < 0)
		;
	else if (lun_ro(lun))
		fail(EROFS);
	else if (size < 0)
		fail(EINVAL);
	else if (ftruncate(fd, (off_t)size) != 0)
		fail(errno);
	else
		ret = 0;
	pthread_mutex_unlock(&g_lock);
	return ret;
}

JNIEXPORT jlong JNICALL FN(SFGetSize)(JNIEnv *env, jclass cls, jint h)
{
	struct stat st;
	jlong size = -1;
	int fd;

	pthread_mutex_lock(&g_lock);
	fd = get_fd(h, NULL);
	if (fd >= 0 && fstat(fd, &st) != 0)
		fail(errno);
	else if (fd >= 0)
		size = (jlong)st.st_size;
	pthread_mutex_unlock(&g_lock);
	return size;
}

JNIEXPORT jint JNICALL FN(SFGetAttr)(JNIEnv *env, jclass cls, jint h)
{
	struct stat st;
	int lun, fd, attr = -1;

	pthread_mutex_lock(&g_lock);
	fd = get_fd(h, &lun);
	if (fd >= 0 && fstat(fd, &st) != 0)
		fail(errno);
	else if (fd >= 0)
		attr = attr_of(&st, lun);
	pthread_mutex_unlock(&g_lock);
	return attr;
}

JNIEXPORT jint JNICALL FN(SFGetAttrEx)(JNIEnv *env, jclass cls, jstring jpath)
{
	char *s = jstr_utf8(env, jpath), *path;
	struct stat st;
	int lun, isRoot, attr = -1;

	pthread_mutex_lock(&g_lock);
	path = map_path(s, &lun, &isRoot);
	if (path && stat(path, &st) != 0)
		fail(errno);
	else if (path)
		attr = attr_of(&st, lun);
	pthread_mutex_unlock(&g_lock);
	free(path);
	free(s);
	return attr;
}

/* Fills {create (st_ctim), modify, access} in milliseconds since 1970. */
JNIEXPORT jint JNICALL FN(SFGetTime)(JNIEnv *env, jclass cls, jint h, jlongArray jtime)
{
	struct stat st;
	jlong v[3];
	int fd, ret = -1;

	pthread_mutex_lock(&g_lock);
	fd = get_fd(h, NULL);
	if (fd < 0)
		;
	else if (!jtime || (*env)->GetArrayLength(env, jtime) < 3)
		fail(EINVAL);
	else if (fstat(fd, &st) != 0)
		fail(errno);
	else {
		v[0] = ms_of(st.st_ctim);
		v[1] = ms_of(st.st_mtim);
		v[2] = ms_of(st.st_atim);
		(*env)->SetLongArrayRegion(env, jtime, 0, 3, v);
		ret = 0;
	}
	pthread_mutex_unlock(&g_lock);
	return ret;
}

static struct timespec ts_of(jlong ms)
{
	struct timespec ts;
	jlong sec = ms / 1000 - (ms % 1000 < 0);

	ts.tv_sec = (time_t)sec;
	ts.tv_nsec = ms == -1 ? UTIME_OMIT : (long)(ms - sec * 1000) * 1000000L;
	return ts;
}

/* -1 leaves a time as it is; the create time can't be set here and is ignored. */
JNIEXPORT jint JNICALL FN(SFSetTime)(JNIEnv *env, jclass cls, jint h, jlong create, jlong modify, jlong access)
{
	struct timespec ts[2];
	int lun, fd, ret = -1;

	pthread_mutex_lock(&g_lock);
	fd = get_fd(h, &lun);
	ts[0] = ts_of(access);
	ts[1] = ts_of(modify);
	if (fd < 0)
		;
	else if (lun_ro(lun))
		fail(EROFS);
	else if (futimens(fd, ts) != 0)
		fail(errno);
	else
		ret = 0;
	pthread_mutex_unlock(&g_lock);
	return ret;
}

/* from 0: start, 1: current, 2: end; new position or -1. */
static jlong do_seek(jint h, jlong off, jint from, jlong max)
{
	int whence = from == 0 ? SEEK_SET : from == 1 ? SEEK_CUR : from == 2 ? SEEK_END : -1;
	int fd;
	off_t old, r = -1;

	pthread_mutex_lock(&g_lock);
	fd = get_fd(h, NULL);
	if (fd < 0)
		;
	else if (whence < 0)
		fail(EINVAL);
	else if ((old = lseek(fd, 0, SEEK_CUR)) < 0 || (r = lseek(fd, (off_t)off, whence)) < 0)
		r = fail(errno);
	else if (r > max) {
		lseek(fd, old, SEEK_SET);
		r = fail(EOVERFLOW);
	}
	pthread_mutex_unlock(&g_lock);
	return (jlong)r;
}

JNIEXPORT jint JNICALL FN(SFSeek32)(JNIEnv *env, jclass cls, jint h, jint off, jint from)
{
	return (jint)do_seek(h, off, from, INT32_MAX);
}

JNIEXPORT jlong JNICALL FN(SFSeek64)(JNIEnv *env, jclass cls, jint h, jlong off, jint from)
{
	return do_seek(h, off, from, INT64_MAX);
}

static int range_ok(JNIEnv *env, jbyteArray buf, jint off, jint size)
{
	jsize n = buf ? (*env)->GetArrayLength(env, buf) : 0;

	return buf && off >= 0 && size >= 0 && off <= n && size <= n - off;
}

/* Reads or writes up to size bytes, going on after EINTR; the count moved, or -1 when an error came first. */
static jint transfer(int fd, char *buf, jint size, int writing)
{
	jint total;
	ssize_t r = 0;

	for (total = 0; total < size; total += (jint)r) {
		r = writing ? write(fd, buf + total, (size_t)(size - total)) : read(fd, buf + total, (size_t)(size - total));
		if (r < 0 && errno == EINTR)
			r = 0;
		else if (r <= 0)
			break;
	}
	return r < 0 && total == 0 ? fail(errno) : total;
}

/* Bytes read into buf[off..] (0 at the end of the file) or -1. */
JNIEXPORT jint JNICALL FN(SFRead)(JNIEnv *env, jclass cls, jint h, jbyteArray jbuf, jint off, jint size)
{
	char *buf;
	int fd;
	jint total = -1;

	pthread_mutex_lock(&g_lock);
	fd = get_fd(h, NULL);
	if (fd < 0)
		;
	else if (!range_ok(env, jbuf, off, size))
		fail(EINVAL);
	else if (!(buf = malloc((size_t)size + 1)))
		fail(ENOMEM);
	else {
		total = transfer(fd, buf, size, 0);
		if (total > 0)
			(*env)->SetByteArrayRegion(env, jbuf, off, total, (jbyte *)buf);
		free(buf);
	}
	pthread_mutex_unlock(&g_lock);
	return total;
}

/* Bytes written from buf[off..] or -1. */
JNIEXPORT jint JNICALL FN(SFWrite)(JNIEnv *env, jclass cls, jint h, jbyteArray jbuf, jint off, jint size)
{
	char *buf;
	int lun, fd;
	jint total = -1;

	pthread_mutex_lock(&g_lock);
	fd = get_fd(h, &lun);
	if (fd < 0)
		;
	else if (lun_ro(lun))
		fail(EROFS);
	else if (!range_ok(env, jbuf, off, size))
		fail(EINVAL);
	else if (!(buf = malloc((size_t)size + 1)))
		fail(ENOMEM);
	else {
		(*env)->GetByteArrayRegion(env, jbuf, off, size, (jbyte *)buf);
		total = transfer(fd, buf, size, 1);
		free(buf);
	}
	pthread_mutex_unlock(&g_lock);
	return total;
}

/* op 0: new folder, 1: remove empty folder, 2: delete file; 0 or an errno value. */
static int change_path(JNIEnv *env, jstring jpath, int op)
{
	char *s = jstr_utf8(env, jpath), *path;
	struct stat st;
	int lun, r = -1;

	pthread_mutex_lock(&g_lock);
	path = map_for_change(s, &lun);
	if (path) {
		if (op == 2 && stat(path, &st) == 0 && S_ISDIR(st.st_mode))
			errno = EISDIR;
		else
			r = op == 0 ? mkdir(path, 0755) : op == 1 ? rmdir(path) : unlink(path);
		if (r != 0)
			fail(errno);
	}
	pthread_mutex_unlock(&g_lock);
	free(path);
	free(s);
	return r;
}

JNIEXPORT jint JNICALL FN(SFNewDir)(JNIEnv *env, jclass cls, jstring jpath)
{
	return change_path(env, jpath, 0);
}

JNIEXPORT jint JNICALL FN(SFRemoveDir)(JNIEnv *env, jclass cls, jstring jpath)
{
	return change_path(env, jpath, 1);
}

JNIEXPORT jboolean JNICALL FN(SFDelete)(JNIEnv *env, jclass cls, jstring jpath)
{
	return change_path(env, jpath, 2) == 0 ? JNI_TRUE : JNI_FALSE;
}

/* ---- LUNs ---- */

/*
 * One 40-byte little-endian record per LUN folder 0..7, as TFSLUNInfo.CopyFromBytes reads it:
 * int DevLUN @0, int SysLUN @4 (both the LUN number), int Type @8 (1), short bus @12, short device
 * @14 (from "BBB.DDD"), int PermReadOnly @16, int TempReadOnly @20, long Size @24 (file system
 * total), long BuiltInSize @32 (0); then an all-zero record when there are fewer than 8.
 */
JNIEXPORT jboolean JNICALL FN(SFDiskGetLUNInfoList)(JNIEnv *env, jobject thiz, jstring jdisk, jbyteArray jbuf)
{
	unsigned char out[MAX_LUNS * LUN_INFO_SIZE];
	char *key = jstr_utf8(env, jdisk), *dir = key ? disk_dir(key) : NULL, *dev = dev_name(key), *e, *e2;
	char *lp = dir ? malloc(strlen(dir) + 16) : NULL;
	long bus = 0, devno = 0;
	int count = 0, lun;
	jsize need;
	jboolean ok = JNI_FALSE;

	memset(out, 0, sizeof(out));
	if (dev) {
		bus = strtol(dev, &e, 10);
		devno = e != dev && *e == '.' ? strtol(e + 1, &e2, 10) : 0;
		if (e == dev || *e != '.' || e2 == e + 1 || *e2)
			bus = devno = 0;
	}
	pthread_mutex_lock(&g_lock);
	if (!lp || !is_dir(dir))
		fail(ENOENT);
	else {
		for (lun = 0; lun < MAX_LUNS; lun++) {
			unsigned char *r = out + count * LUN_INFO_SIZE;
			struct statvfs vfs;

			sprintf(lp, "%s/%d", dir, lun);
			if (!is_dir(lp))
				continue;
			put_le(r, (uint64_t)lun, 4);
			put_le(r + 4, (uint64_t)lun, 4);
			put_le(r + 8, 1, 4);
			put_le(r + 12, (uint64_t)bus, 2);
			put_le(r + 14, (uint64_t)devno, 2);
			put_le(r + 16, (uint64_t)perm_ro(dir, lun), 4);
			put_le(r + 20, (uint64_t)temp_ro(dir, lun), 4);
			put_le(r + 24, statvfs(lp, &vfs) == 0 ? (uint64_t)vfs.f_blocks * vfs.f_frsize : 0, 8);
			count++;
		}
		need = (count < MAX_LUNS ? count + 1 : MAX_LUNS) * LUN_INFO_SIZE;
		if (!jbuf || (*env)->GetArrayLength(env, jbuf) < need)
			fail(EINVAL);
		else {
			(*env)->SetByteArrayRegion(env, jbuf, 0, need, (jbyte *)out);
			ok = JNI_TRUE;
		}
	}
	pthread_mutex_unlock(&g_lock);
	free(key);
	free(dir);
	free(dev);
	free(lp);
	return ok;
}

/*
 * Entries of 8 bytes (int DevLUN, int ReadOnly, little-endian) up to DevLUN -1 or 8 entries.
 * Temporary flags need the named disk to be the open one; permanent ones go to lun.ini.
 */
JNIEXPORT jboolean JNICALL FN(SFDiskSetLUNReadOnly)(JNIEnv *env, jobject thiz, jstring jdisk, jbyteArray jbuf, jboolean temporarily)
{
	unsigned char in[MAX_LUNS * LUN_RO_SIZE];
	int luns[MAX_LUNS], ro[MAX_LUNS], n = 0, i, err = 0;
	jsize len = jbuf ? (*env)->GetArrayLength(env, jbuf) : 0;
	char *key = jstr_utf8(env, jdisk), *dir = key ? disk_dir(key) : NULL, *ini = NULL, name[16];

	if (len > (jsize)sizeof(in))
		len = (jsize)sizeof(in);
	if (jbuf)
		(*env)->GetByteArrayRegion(env, jbuf, 0, len, (jbyte *)in);
	else
		err = EINVAL;
	for (i = 0; i < MAX_LUNS && (i + 1) * LUN_RO_SIZE <= len; i++) {
		int32_t lun = get_le32(in + i * LUN_RO_SIZE);

		if (lun == -1)
			break;
		if (lun < 0 || lun >= MAX_LUNS)
			err = EINVAL;
		luns[n] = lun;
		ro[n++] = get_le32(in + i * LUN_RO_SIZE + 4) != 0;
	}
	pthread_mutex_lock(&g_lock);
	if (!err && (!dir || !is_dir(dir)))
		err = ENOENT;
	if (!err && temporarily && !(g_disk && strcmp(g_disk, dir) == 0))
		err = ENODEV;
	if (!err && !temporarily && !(ini = join(dir, "/lun.ini", "", "")))
		err = ENOMEM;
	for (i = 0; !err && i < n; i++) {
		if (temporarily) {
			g_tempRO[luns[i]] = ro[i];
			continue;
		}
		snprintf(name, sizeof(name), "ReadOnly%d", luns[i]);
		err = kv_set(ini, name, ro[i] ? "1" : "0", 1);
	}
	if (err)
		fail(err);
	pthread_mutex_unlock(&g_lock);
	free(key);
	free(dir);
	free(ini);
	return err ? JNI_FALSE : JNI_TRUE;
}

/* ---- users ---- */

static char *user_file(JNIEnv *env, jstring jfuri, jstring juser)
{
	char *furi = jstr_utf8(env, jfuri), *user = jstr_utf8(env, juser);
	char *dir = furi ? disk_dir(furi) : NULL, *file = NULL;

	if (dir && name_ok(user))
		file = join(dir, "/", user, ".user");
	free(furi);
	free(user);
	free(dir);
	return file;
}

/* Value of prop in the user's file; "" when absent or when the file can't be read. */
static jstring user_get(JNIEnv *env, jstring jfuri, jstring juser, jstring jprop)
{
	char *file = user_file(env, jfuri, juser), *prop = jstr_utf8(env, jprop), *v = NULL;
	int err;
	jstring res;

	pthread_mutex_lock(&g_lock);
	err = !file || !prop || !*prop ? EINVAL : kv_get(file, prop, &v);
	if (err)
		fail(err);
	pthread_mutex_unlock(&g_lock);
	res = utf8_jstr(env, v ? v : "");
	free(file);
	free(prop);
	free(v);
	return res;
}

JNIEXPORT jstring JNICALL FN(SFUserGetProp)(JNIEnv *env, jobject thiz, jstring jfuri, jstring juser, jstring jprop)
{
	return user_get(env, jfuri, juser, jprop);
}

/* Called as (furi, user, prop): the stand-in keeps policies in the same user file. */
JNIEXPORT jstring JNICALL FN(SFUserGetPolicy)(JNIEnv *env, jobject thiz, jstring jfuri, jstring juser, jstring jprop)
{
	return user_get(env, jfuri, juser, jprop);
}

JNIEXPORT jint JNICALL FN(SFUserSetProp)(JNIEnv *env, jobject thiz, jstring jfuri, jstring juser, jstring jprop, jstring jvalue)
{
	char *file = user_file(env, jfuri, juser), *prop = jstr_utf8(env, jprop), *value = jstr_utf8(env, jvalue);
	const char *v = value ? value : "";
	int err;

	pthread_mutex_lock(&g_lock);
	if (!file || !prop || !*prop || strpbrk(prop, "=\r\n") || strpbrk(v, "\r\n"))
		err = EINVAL;
	else
		err = kv_set(file, prop, v, 0);
	if (err)
		fail(err);
	pthread_mutex_unlock(&g_lock);
	free(file);
	free(prop);
	free(value);
	return err ? -1 : 0;
}
