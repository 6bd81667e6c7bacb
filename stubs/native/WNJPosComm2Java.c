/*
 * Stand-in for the maker's native library WNJPosComm2Java, which can't be had: the natives of
 * Comm, SemClaimer and (through SemClaimer) DebugPrint, in JNI for Linux. It drives a real tty
 * with termios2 and the modem and counter ioctls; on the development machines that tty is one end
 * of a socat pseudo-terminal pair, the stand-in for the device. The claim semaphore is an flock on
 * a file in $TMPDIR (else /tmp), so it is shared by every process of the machine.
 *
 * Results: >= 0 success, -21 timeout, any other failure a negative errno.
 */
#include <jni.h>
#include <asm/termbits.h>
#include <errno.h>
#include <fcntl.h>
#include <linux/serial.h>
#include <poll.h>
#include <pthread.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define COMM(name) Java_com_wn_retail_jpos113base_comm_Comm_##name
#define SEM(name) Java_com_wn_retail_jpos113base_comm_SemClaimer_##name
#define E_TIMEOUT (-21)
#define MAX_HANDLES 64
#define SLICE_MS 50

/* codes of Comm */
#define STOPBITS_1 1
#define STOPBITS_2 2
#define STOPBITS_1_2 3
#define PARITY_NONE 1
#define PARITY_ODD 2
#define PARITY_EVEN 3
#define PARITY_MARK 4
#define PARITY_SPACE 5
#define FLOW_RTSCTS_IN 1
#define FLOW_RTSCTS_OUT 2
#define FLOW_XONXOFF_IN 4
#define FLOW_XONXOFF_OUT 8
#define WAIT_BI 0x01
#define WAIT_CTS 0x02
#define WAIT_DSR 0x04
#define WAIT_ERR 0x08
#define WAIT_RI 0x10
#define WAIT_DATA_AVAILABLE 0x20

typedef struct {
	int used;
	unsigned gen;		/* counts the opens of this slot, so a waiter sees a close */
	int fd;
	int baud, dataBits, stopBits, parity, flow;	/* as last set, in Comm's codes */
	int dtr, rts;		/* as set, for a device without modem lines */
	struct serial_icounter_struct base;	/* counters at open or the last clearError */
	char err[160];
} port_t;

typedef struct {
	int used;
	int fd;
	char *name;
} claim_t;

static port_t ports[MAX_HANDLES];
static claim_t claims[MAX_HANDLES];
static pthread_mutex_t tableLock = PTHREAD_MUTEX_INITIALIZER;

static long long nowMs(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void sleepMs(long long ms)
{
	struct timespec ts = { ms / 1000, (ms % 1000) * 1000000 };
	while (nanosleep(&ts, &ts) < 0 && errno == EINTR)
		;
}

static port_t *port(jint h)
{
	return (h >= 0 && h < MAX_HANDLES && ports[h].used) ? &ports[h] : NULL;
}

static int fail(port_t *p, int err)
{
	snprintf(p->err, sizeof p->err, "%s", strerror(err));
	return -err;
}

static int timedOut(port_t *p)
{
	snprintf(p->err, sizeof p->err, "timeout");
	return E_TIMEOUT;
}

/* ms left until end (-1: no end), at most max when max >= 0 */
static int remaining(long long end, int max)
{
	long long left = end < 0 ? -1 : end - nowMs();
	if (end >= 0 && left < 0)
		left = 0;
	if (max >= 0 && (left < 0 || left > max))
		left = max;
	return (int) left;
}

static int getCounters(port_t *p, struct serial_icounter_struct *c)
{
	if (ioctl(p->fd, TIOCGICOUNT, c) == 0)
		return 1;
	memset(c, 0, sizeof *c);
	return 0;
}

/*
 * Waits up to timeout ms (negative: no limit) for input or, with lines set and where the device
 * has them, a change of the modem lines or the error counters; returns the WAIT_* mask.
 */
static int waitEvent(port_t *p, jint timeout, int lines)
{
	unsigned gen = p->gen;
	long long end = timeout < 0 ? -1 : nowMs() + timeout;
	int m0 = 0, m;
	struct serial_icounter_struct c0, c;
	int haveLines = lines && ioctl(p->fd, TIOCMGET, &m0) == 0;
	int haveCounters = lines && getCounters(p, &c0);

	for (;;) {
		struct pollfd pf = { p->fd, POLLIN, 0 };
		int r = poll(&pf, 1, remaining(end, SLICE_MS));
		int mask = 0;
		if (!p->used || p->gen != gen)
			return -EBADF;	/* closed meanwhile */
		if (r < 0 && errno != EINTR)
			return fail(p, errno);
		if (r > 0 && (pf.revents & POLLIN))
			mask |= WAIT_DATA_AVAILABLE;
		else if (r > 0)
			return fail(p, EIO);
		if (haveLines && ioctl(p->fd, TIOCMGET, &m) == 0) {
			if ((m ^ m0) & TIOCM_CTS)
				mask |= WAIT_CTS;
			if ((m ^ m0) & TIOCM_DSR)
				mask |= WAIT_DSR;
			if ((m ^ m0) & TIOCM_RNG)
				mask |= WAIT_RI;
		}
		if (haveCounters && getCounters(p, &c)) {
			if (c.brk != c0.brk)
				mask |= WAIT_BI;
			if (c.frame != c0.frame || c.overrun != c0.overrun || c.parity != c0.parity
					|| c.buf_overrun != c0.buf_overrun)
				mask |= WAIT_ERR;
		}
		if (mask)
			return mask;
		if (end >= 0 && nowMs() >= end)
			return timedOut(p);
	}
}

/* ------------------------ Comm ------------------------ */

JNIEXPORT jint JNICALL COMM(Nopen)(JNIEnv *env, jobject self, jstring name)
{
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	int fd = open(n, O_RDWR | O_NOCTTY | O_NONBLOCK | O_CLOEXEC);
	int err = errno, h;
	struct termios2 t;
	port_t *p;

	(*env)->ReleaseStringUTFChars(env, name, n);
	if (fd < 0)
		return -err;
	if (ioctl(fd, TCGETS2, &t) < 0) {	/* not a tty */
		err = errno;
		close(fd);
		return -err;
	}
	t.c_iflag &= ~(IGNBRK | BRKINT | PARMRK | ISTRIP | INLCR | IGNCR | ICRNL);
	t.c_oflag &= ~OPOST;
	t.c_lflag &= ~(ECHO | ECHONL | ICANON | ISIG | IEXTEN);
	t.c_cflag |= CLOCAL | CREAD;
	t.c_cc[VMIN] = 1;
	t.c_cc[VTIME] = 0;
	if (ioctl(fd, TCSETS2, &t) < 0 || ioctl(fd, TCGETS2, &t) < 0) {
		err = errno;
		close(fd);
		return -err;
	}

	pthread_mutex_lock(&tableLock);
	for (h = 0; h < MAX_HANDLES && ports[h].used; h++)
		;
	if (h == MAX_HANDLES) {
		pthread_mutex_unlock(&tableLock);
		close(fd);
		return -EMFILE;
	}
	p = &ports[h];
	memset(&p->fd, 0, sizeof *p - offsetof(port_t, fd));
	p->fd = fd;
	p->gen++;
	p->used = 1;
	pthread_mutex_unlock(&tableLock);

	p->baud = t.c_ospeed;
	switch (t.c_cflag & CSIZE) {
	case CS5: p->dataBits = 5; break;
	case CS6: p->dataBits = 6; break;
	case CS7: p->dataBits = 7; break;
	default: p->dataBits = 8; break;
	}
	p->stopBits = (t.c_cflag & CSTOPB) ? STOPBITS_2 : STOPBITS_1;
	if (!(t.c_cflag & PARENB))
		p->parity = PARITY_NONE;
	else if (t.c_cflag & CMSPAR)
		p->parity = (t.c_cflag & PARODD) ? PARITY_MARK : PARITY_SPACE;
	else
		p->parity = (t.c_cflag & PARODD) ? PARITY_ODD : PARITY_EVEN;
	p->flow = ((t.c_cflag & CRTSCTS) ? FLOW_RTSCTS_IN | FLOW_RTSCTS_OUT : 0)
			| ((t.c_iflag & IXOFF) ? FLOW_XONXOFF_IN : 0) | ((t.c_iflag & IXON) ? FLOW_XONXOFF_OUT : 0);
	getCounters(p, &p->base);
	return h;
}

JNIEXPORT jint JNICALL COMM(Nclose)(JNIEnv *env, jobject self, jint h)
{
	port_t *p = port(h);
	int r;
	if (!p)
		return -EBADF;
	pthread_mutex_lock(&tableLock);
	p->used = 0;
	r = close(p->fd);
	pthread_mutex_unlock(&tableLock);
	return r < 0 ? -errno : 0;
}

JNIEXPORT jint JNICALL COMM(Nread)(JNIEnv *env, jobject self, jint h, jbyteArray buf, jint off, jint len,
		jint timeout)
{
	port_t *p = port(h);
	jbyte *tmp;
	ssize_t got;
	int r;
	if (!p)
		return -EBADF;
	if (off < 0 || len < 0 || off > (*env)->GetArrayLength(env, buf) - len)
		return fail(p, EINVAL);
	if (len == 0)
		return 0;
	r = waitEvent(p, timeout, 0);
	if (r < 0)
		return r;
	if (!(tmp = malloc(len)))
		return fail(p, ENOMEM);
	got = read(p->fd, tmp, len);
	r = got < 0 ? (errno == EAGAIN ? timedOut(p) : fail(p, errno)) : (int) got;
	if (got > 0)
		(*env)->SetByteArrayRegion(env, buf, off, got, tmp);
	free(tmp);
	return r;
}

JNIEXPORT jint JNICALL COMM(Nwrite)(JNIEnv *env, jobject self, jint h, jbyteArray buf, jint off, jint len,
		jint timeout)
{
	port_t *p = port(h);
	long long end = timeout < 0 ? -1 : nowMs() + timeout;
	jbyte *tmp;
	int done = 0, r = 0;
	if (!p)
		return -EBADF;
	if (off < 0 || len < 0 || off > (*env)->GetArrayLength(env, buf) - len)
		return fail(p, EINVAL);
	if (!(tmp = malloc(len + 1)))
		return fail(p, ENOMEM);
	(*env)->GetByteArrayRegion(env, buf, off, len, tmp);
	while (done < len) {
		ssize_t w = write(p->fd, tmp + done, len - done);
		if (w >= 0) {
			done += w;
		} else if (errno == EAGAIN) {
			struct pollfd pf = { p->fd, POLLOUT, 0 };
			if (end >= 0 && nowMs() >= end) {
				r = timedOut(p);
				break;
			}
			poll(&pf, 1, remaining(end, -1));
		} else if (errno != EINTR) {
			r = fail(p, errno);
			break;
		}
	}
	free(tmp);
	return r < 0 ? r : done;
}

JNIEXPORT jint JNICALL COMM(Nflush)(JNIEnv *env, jobject self, jint h, jint timeout)
{
	port_t *p = port(h);
	long long end = timeout < 0 ? -1 : nowMs() + timeout;
	int queued;
	if (!p)
		return -EBADF;
	for (;;) {
		if (ioctl(p->fd, TIOCOUTQ, &queued) < 0)
			return fail(p, errno);
		if (queued == 0)
			return 0;
		if (end >= 0 && nowMs() >= end)
			return timedOut(p);
		sleepMs(1);
	}
}

/* a getter of the handle h that gives expr, evaluated with its port p */
#define GETTER(name, expr) \
	JNIEXPORT jint JNICALL COMM(name)(JNIEnv *env, jobject self, jint h) \
	{ \
		port_t *p = port(h); \
		return p ? (expr) : -EBADF; \
	}

GETTER(NgetBaudRate, p->baud)
GETTER(NgetDataBits, p->dataBits)
GETTER(NgetStopBits, p->stopBits)
GETTER(NgetParity, p->parity)
GETTER(NgetFlowControlMode, p->flow)

JNIEXPORT jint JNICALL COMM(NclearError)(JNIEnv *env, jobject self, jint h)
{
	port_t *p = port(h);
	if (!p)
		return -EBADF;
	if (ioctl(p->fd, TCFLSH, TCIFLUSH) < 0)
		return fail(p, errno);
	getCounters(p, &p->base);
	return 0;
}

JNIEXPORT jstring JNICALL COMM(NgetErrorString)(JNIEnv *env, jobject self, jint h)
{
	port_t *p = port(h);
	return (*env)->NewStringUTF(env, p ? p->err : "invalid handle");
}

JNIEXPORT jint JNICALL COMM(NsendBreak)(JNIEnv *env, jobject self, jint h, jint millis)
{
	port_t *p = port(h);
	if (!p)
		return -EBADF;
	if (ioctl(p->fd, TIOCSBRK) < 0)
		return fail(p, errno);
	sleepMs(millis > 0 ? millis : 0);
	if (ioctl(p->fd, TIOCCBRK) < 0)
		return fail(p, errno);
	return 0;
}

JNIEXPORT jint JNICALL COMM(NsetSerialPortParams)(JNIEnv *env, jobject self, jint h, jint baudrate,
		jint dataBits, jint stopBits, jint parity, jint flow)
{
	static const tcflag_t sizes[] = { CS5, CS6, CS7, CS8 };
	port_t *p = port(h);
	struct termios2 t;
	if (!p)
		return -EBADF;
	if (baudrate <= 0 || dataBits < 5 || dataBits > 8 || stopBits < STOPBITS_1 || stopBits > STOPBITS_1_2
			|| parity < PARITY_NONE || parity > PARITY_SPACE || (flow & ~15))
		return fail(p, EINVAL);
	if (ioctl(p->fd, TCGETS2, &t) < 0)
		return fail(p, errno);
	t.c_cflag &= ~(CBAUD | CIBAUD | CSIZE | CSTOPB | PARENB | PARODD | CMSPAR | CRTSCTS);
	t.c_cflag |= BOTHER | sizes[dataBits - 5];
	t.c_ispeed = t.c_ospeed = baudrate;
	if (stopBits != STOPBITS_1)
		t.c_cflag |= CSTOPB;	/* with 5 data bits the hardware gives 1.5 */
	if (parity != PARITY_NONE)
		t.c_cflag |= PARENB;
	if (parity == PARITY_ODD || parity == PARITY_MARK)
		t.c_cflag |= PARODD;
	if (parity == PARITY_MARK || parity == PARITY_SPACE)
		t.c_cflag |= CMSPAR;
	if (flow & (FLOW_RTSCTS_IN | FLOW_RTSCTS_OUT))
		t.c_cflag |= CRTSCTS;
	t.c_iflag &= ~(IXON | IXOFF | IXANY);
	if (flow & FLOW_XONXOFF_IN)
		t.c_iflag |= IXOFF;
	if (flow & FLOW_XONXOFF_OUT)
		t.c_iflag |= IXON;
	if (ioctl(p->fd, TCSETS2, &t) < 0)
		return fail(p, errno);
	p->baud = baudrate;
	p->dataBits = dataBits;
	p->stopBits = stopBits;
	p->parity = parity;
	p->flow = flow;
	return 0;
}

/* modem lines; a device without them keeps DTR and RTS as set and reads the others as 0 */
static int setLine(port_t *p, int bit, jboolean on, int *kept)
{
	if (ioctl(p->fd, on ? TIOCMBIS : TIOCMBIC, &bit) == 0)
		return 0;
	if (errno != ENOTTY && errno != EINVAL)
		return fail(p, errno);
	*kept = on ? 1 : 0;
	return 0;
}

static int getLine(port_t *p, int bit, int kept)
{
	int m;
	if (ioctl(p->fd, TIOCMGET, &m) == 0)
		return (m & bit) ? 1 : 0;
	if (errno != ENOTTY && errno != EINVAL)
		return fail(p, errno);
	return kept;
}

JNIEXPORT jint JNICALL COMM(NsetDTR)(JNIEnv *env, jobject self, jint h, jboolean on)
{
	port_t *p = port(h);
	return p ? setLine(p, TIOCM_DTR, on, &p->dtr) : -EBADF;
}

JNIEXPORT jint JNICALL COMM(NsetRTS)(JNIEnv *env, jobject self, jint h, jboolean on)
{
	port_t *p = port(h);
	return p ? setLine(p, TIOCM_RTS, on, &p->rts) : -EBADF;
}

GETTER(NgetDTR, getLine(p, TIOCM_DTR, p->dtr))
GETTER(NgetRTS, getLine(p, TIOCM_RTS, p->rts))
GETTER(NgetCTS, getLine(p, TIOCM_CTS, 0))
GETTER(NgetDSR, getLine(p, TIOCM_DSR, 0))
GETTER(NgetRI, getLine(p, TIOCM_RNG, 0))
GETTER(NgetCD, getLine(p, TIOCM_CD, 0))

/* 1 when the counter at offset rose since open or the last clearError; 0 without counters */
static int risen(port_t *p, size_t offset)
{
	struct serial_icounter_struct c;
	if (!getCounters(p, &c))
		return 0;
	return *(int *) ((char *) &c + offset) != *(int *) ((char *) &p->base + offset);
}

GETTER(NgetOverrunError, risen(p, offsetof(struct serial_icounter_struct, overrun)))
GETTER(NgetParityError, risen(p, offsetof(struct serial_icounter_struct, parity)))
GETTER(NgetFramingError, risen(p, offsetof(struct serial_icounter_struct, frame)))
GETTER(NgetBreakInterrupt, risen(p, offsetof(struct serial_icounter_struct, brk)))

JNIEXPORT jint JNICALL COMM(NwaitForCommEvent)(JNIEnv *env, jobject self, jint h, jint timeout)
{
	port_t *p = port(h);
	return p ? waitEvent(p, timeout, 1) : -EBADF;
}

/* ------------------------ SemClaimer ------------------------ */

static jfieldID handleField(JNIEnv *env, jobject self)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeHandle", "I");
}

static claim_t *claimOf(JNIEnv *env, jobject self)
{
	jint h = (*env)->GetIntField(env, self, handleField(env, self));
	return (h >= 0 && h < MAX_HANDLES && claims[h].used) ? &claims[h] : NULL;
}

JNIEXPORT jint JNICALL SEM(Nopen)(JNIEnv *env, jobject self, jstring semName)
{
	const char *n = (*env)->GetStringUTFChars(env, semName, NULL);
	const char *dir = getenv("TMPDIR");
	char *name = strdup(n), *path, *s;
	int fd, h, err;

	(*env)->ReleaseStringUTFChars(env, semName, n);
	if (!dir || !*dir)
		dir = "/tmp";
	if (!name || !(path = malloc(strlen(dir) + strlen(name) + 2))) {
		free(name);
		return -ENOMEM;
	}
	sprintf(path, "%s/%s", dir, name);
	for (s = path + strlen(dir) + 1; *s; s++)
		if (*s == '/')
			*s = '_';
	fd = open(path, O_RDWR | O_CREAT | O_CLOEXEC, 0666);
	err = errno;
	free(path);
	if (fd < 0) {
		free(name);
		return -err;
	}
	fchmod(fd, 0666);	/* for the programs of other users too */

	pthread_mutex_lock(&tableLock);
	for (h = 0; h < MAX_HANDLES && claims[h].used; h++)
		;
	if (h < MAX_HANDLES) {
		claims[h].used = 1;
		claims[h].fd = fd;
		claims[h].name = name;
	}
	pthread_mutex_unlock(&tableLock);
	if (h == MAX_HANDLES) {
		close(fd);
		free(name);
		return -EMFILE;
	}
	return h;
}

JNIEXPORT jint JNICALL SEM(close)(JNIEnv *env, jobject self)
{
	claim_t *c = claimOf(env, self);
	if (!c)
		return -EBADF;
	pthread_mutex_lock(&tableLock);
	close(c->fd);
	free(c->name);
	c->used = 0;
	pthread_mutex_unlock(&tableLock);
	(*env)->SetIntField(env, self, handleField(env, self), -1);
	return 0;
}

JNIEXPORT jstring JNICALL SEM(getSemName)(JNIEnv *env, jobject self)
{
	claim_t *c = claimOf(env, self);
	return c ? (*env)->NewStringUTF(env, c->name) : NULL;
}

JNIEXPORT jstring JNICALL SEM(getApplName)(JNIEnv *env, jobject self)
{
	claim_t *c = claimOf(env, self);
	char buf[256];
	ssize_t n;
	if (!c)
		return NULL;
	n = pread(c->fd, buf, sizeof buf - 1, 0);
	buf[n > 0 ? n : 0] = 0;
	return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jint JNICALL SEM(claim)(JNIEnv *env, jobject self, jint timeout, jstring applName)
{
	claim_t *c = claimOf(env, self);
	long long end = timeout < 0 ? -1 : nowMs() + timeout;
	const char *a;
	int r = 0;
	if (!c)
		return -EBADF;
	while (flock(c->fd, LOCK_EX | LOCK_NB) < 0) {
		if (errno != EWOULDBLOCK && errno != EINTR)
			return -errno;
		if (end >= 0 && nowMs() >= end)
			return -EBUSY;
		sleepMs(remaining(end, 10));
	}
	a = applName ? (*env)->GetStringUTFChars(env, applName, NULL) : "";
	if (ftruncate(c->fd, 0) < 0 || pwrite(c->fd, a, strlen(a), 0) < 0)
		r = -errno;
	if (applName)
		(*env)->ReleaseStringUTFChars(env, applName, a);
	return r;
}

JNIEXPORT jint JNICALL SEM(release)(JNIEnv *env, jobject self)
{
	claim_t *c = claimOf(env, self);
	if (!c)
		return -EBADF;
	return flock(c->fd, LOCK_UN) < 0 ? -errno : 0;
}

JNIEXPORT jint JNICALL SEM(NdebugPrint)(JNIEnv *env, jclass cls, jint profile, jint category, jstring msg)
{
	const char *m = (*env)->GetStringUTFChars(env, msg, NULL);
	fprintf(stderr, "DebugPrint profile=0x%02x category=0x%02x: %s\n", profile, category, m);
	(*env)->ReleaseStringUTFChars(env, msg, m);
	return 0;
}
